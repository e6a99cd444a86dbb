/*
 * Single-method callback that receives a file name through onInit.
 */
package com.jalletro.looknread.presentation.ui.listener;

public interface FileProcessListener {

    void onInit(String fileName);

}
