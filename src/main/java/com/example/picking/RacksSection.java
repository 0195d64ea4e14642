/*
 * Names a section and holds its lines, nesting section, line and rack.
 */
package com.example.picking;

import java.util.ArrayList;

public class RacksSection {
    public String name;
    public ArrayList<RacksLine> Lines;
}
