/*
 * Groups a cell name, an error flag with its message, and the cell's task items.
 */
package com.example.picking;

import java.util.ArrayList;

public class CellTask {
    public String cell;
    public boolean Error;
    public String ErrorDes;
    public ArrayList<CellTaskItem> arr;



}
