/*
 * Names one line and holds its racks in a list.
 */
package com.example.picking;

import java.util.ArrayList;

public class RacksLine {
    public String name;
    public ArrayList<RacksRack> Racks;

}
