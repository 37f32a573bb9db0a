/*
 * Creates a temporary folder, declares a Member table keyed on ID, and stores two rows. It reads
 * one row back by key, updates the first and deletes the second, then closes. It then opens the
 * same folder with a new object, declares the table again and prints what keys 1 and 2 give.
 */
import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.DB;

import java.nio.file.Files;

/**
 * Opens a file database in a temporary folder, declares a table, writes and reads rows, then
 * reopens the file and prints what is left.
 */
public class Example {

    /**
     * Row type of the Member table: its public fields are the columns, and ID is named as the key
     * when the table is declared.
     */
    public static class Member {
        public long ID;
        public String Name;

        public Member() {
        }

        public Member(long id, String name) {
            ID = id;
            Name = name;
        }
    }

    public static void main(String[] args) throws Exception {
        String root = Files.createTempDirectory("zalsaTix").toString();
        DB db = new DB(1, root);
        db.getConfig().ensureTable(Member.class, "Member", "ID");
        AutoBox auto = db.open();
        // Keys are passed as 1L and 2L so they match the long type of the ID field.
        auto.insert("Member", new Member(1, "Ada"), new Member(2, "Grace"));
        System.out.println("by key: " + auto.selectKey(Member.class, "Member", 1L).Name);
        auto.update("Member", 1L, new Member(1, "Ada Lovelace"));
        auto.delete("Member", 2L);
        db.close();

        // The new object gets the table declaration again before open, as the first one did.
        db = new DB(1, root);
        db.getConfig().ensureTable(Member.class, "Member", "ID");
        auto = db.open();
        System.out.println("after reopen: " + auto.d("Member", 1L) + ", row 2: " + auto.d("Member", 2L));
        db.close();
    }
}
