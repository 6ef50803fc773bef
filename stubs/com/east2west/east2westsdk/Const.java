// Stand-in for the publisher's SDK (com.east2west.east2westsdk): the types its callbacks carry.
package com.east2west.east2westsdk;

public class Const {

    public static class GameUser {
    }

    public static class GameItem {
        public String index;
    }

    public static class PackageGameItem {
    }
}
