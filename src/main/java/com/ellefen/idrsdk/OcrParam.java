/*
 * The tests show that a non-empty url is sent and file is ignored.
 */
package com.ellefen.idrsdk;

import java.io.File;

/**
 * OCR参数，url优先，否则上传file
 */
public class OcrParam {

    public String url;
    public File file;

}
