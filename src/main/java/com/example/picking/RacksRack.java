/*
 * Holds a rack name plus package-private priority and status integers.
 */
package com.example.picking;

public class RacksRack {
    public String name;
    int priority;
    int status;
}
