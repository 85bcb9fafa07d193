/*
 * Runs the three SDK calls in order, each waiting for its callback on one shared queue before the
 * next starts, so each printed result follows its own call.
 */
package com.ellefen.idrsdk.example;

import com.ellefen.idrsdk.IdrCallback;
import com.ellefen.idrsdk.OcrCtrl;
import com.ellefen.idrsdk.OcrParam;
import com.ellefen.idrsdk.ZimCtrl;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app that calls the SDK, with Robolectric as its host: calls verifyID, verifyFace and
 * startOcr against the server that -Didr.api.url names and prints what each callback got. Inputs:
 * -Didr.name, -Didr.id and -Didr.image (a file path or an http(s) url). Started through JUnitCore,
 * as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class IdrExample {

    @Test
    public void run() throws InterruptedException {
        // Empty defaults let the run start without inputs, leaving the SDK's own checks to report
        // on them.
        String name = System.getProperty("idr.name", "");
        String id = System.getProperty("idr.id", "");
        String image = System.getProperty("idr.image", "");
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        ZimCtrl.getInstance().verifyID(name, id, results::add);
        // After 70 seconds poll gives null, which prints as "null", and the run moves on; a late
        // callback then stays in the queue and is printed under the next call's label.
        System.out.println("verifyID: " + results.poll(70, TimeUnit.SECONDS));

        // Robolectric's application object supplies the Context.
        ZimCtrl.getInstance().verifyFace(RuntimeEnvironment.getApplication(), name, id, false, results::add);
        System.out.println("verifyFace: " + results.poll(70, TimeUnit.SECONDS));

        OcrParam param = new OcrParam();
        if (image.matches("(?i)https?://.+")) {
            param.url = image;
        } else if (!image.isEmpty()) {
            param.file = new File(image);
        }
        // IOcr has two methods, so it can't be a method reference like the ICommon callbacks
        // above.
        OcrCtrl.getInstance().startOcr(param, new IdrCallback.IOcr() {
            @Override
            public void onResult(String json) {
                results.add(json);
            }

            @Override
            public void onError(int code) {
                results.add(code);
            }
        });
        System.out.println("startOcr: " + results.poll(70, TimeUnit.SECONDS));
    }

}
