/*
 * Pairs a barcode with its good, good kind and guid. The constructor sets all four public fields,
 * and they stay writable afterwards.
 */
package com.example.picking;

public class barcodeInfo {
    public String barcode;
    public String good;
    public String goodkind;
    public String guid;


    public barcodeInfo(String barcode, String good, String goodkind, String guid) {
        this.barcode = barcode;
        this.good = good;
        this.goodkind = goodkind;
        this.guid = guid;
    }
}
