/*
 * Holds one item line, filled once through the constructor. Its fields are package-private, so
 * only classes in this package read them; myAdapter shows the names and codes and compares iQDone
 * with iQuan.
 */
package com.example.picking;

public class CellTaskItem {

    String iGuid;
    String iBarcode;
    String iCellGuid;
    int iQuan;
    /**
     * The done count, which myAdapter compares with iQuan; when they are equal the item's row is
     * hidden.
     */
    int iQDone;
    String goodName;
    String hname;
    String goodCode;
    String lastBarcode;


    public CellTaskItem(String iGuid, String iBarcode, String iCellGuid, int iQuan, int iQDone, String goodName, String hname, String goodCode, String lastBarcode) {
        this.iGuid = iGuid;
        this.iBarcode = iBarcode;
        this.iCellGuid = iCellGuid;
        this.iQuan = iQuan;
        this.iQDone = iQDone;
        this.goodName = goodName;
        this.hname = hname;
        this.goodCode = goodCode;
        this.lastBarcode = lastBarcode;
    }

}
