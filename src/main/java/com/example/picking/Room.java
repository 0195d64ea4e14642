/*
 * Holds a room's guid, id and name, all set by the constructor.
 */
package com.example.picking;

public class Room {
    String guid;
    String id;
    String name;



    public Room(String guid, String id, String name ) {
        this.guid = guid;
        this.id = id;
        this.name = name;
    }
}
