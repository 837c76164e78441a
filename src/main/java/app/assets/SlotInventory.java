/*
 * Tracks a 24-slot carried list and a bank list whose entries are "amount,key" strings, with "0"
 * marking an empty place. consume moves an amount of one key from the slots to the bank, and
 * restore moves it back. Both find entries by exact text and record the net movement per key in
 * changes. Current amounts are derived from the starting counts in items and banks plus changes,
 * so those maps and the arrays must stay in step. serialize turns changes into text.
 */
package app.assets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SlotInventory {
    public String[] slots = new String[24];
    /**
     * Net movement per key since construction: negative means moved into the bank, positive means
     * taken out.
     */
    public Map<String, Integer> changes = new HashMap<>();
    public Map<String, Integer> items = new HashMap<>();
    public Map<String, Integer> banks = new HashMap<>();
    public String[] bank;
    public int size;

    public SlotInventory(int fieldlen, int itemcount, String itemlist, String bankcode) {
        String[] items = itemlist.split(";");
        String[] bankcodes = bankcode.split("\\|");


        // The bank size is 34 minus itemcount plus the number of bank codes, so itemcount 10 with
        // 5 codes gives 29 entries.
        this.bank = new String[34 - itemcount + bankcodes.length];
        Arrays.fill(this.slots, "0");
        Arrays.fill(this.bank, "0");
        size = fieldlen;

        int count = 0;
        for (int i = 0; i < items.length; i++) {
            // Blank entries are skipped and the rest are packed from slot 0. Each must have at
            // least three comma fields, and the key is everything after the amount.
            if (!items[i].trim().equals("")) {
                String[] temp = items[i].split(",", 3);
                this.slots[count] = items[i];
                this.items.put(temp[1] + "," + temp[2], Integer.parseInt(temp[0]));
                count++;
            }
        }

        int counts = 0;
        for (int i = 0; i < bankcodes.length; i++) {
            // Bank codes carry the amount second and are reordered to "amount,rest" so bank
            // entries match slot entries. Codes equal to "0" keep their place empty because counts
            // advances either way.
            if (!bankcodes[i].trim().equals("0")) {
                String[] temp = bankcodes[i].split(",", 3);
                this.bank[counts] = temp[1] + "," + temp[0] + "," + temp[2];
                this.banks.put(temp[0] + "," + temp[2], Integer.parseInt(temp[1]));
            }
            counts++;
        }
    }


    /**
     * Returns the first index whose element equals a, or -1; the arrays searched here are filled
     * with "0", so no element is null.
     */
    public int indexOf(String a, String[] from) {
        for(int i=0; i < from.length; i++) {
            if(from[i].equals(a)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the live array, so edits made by the caller change this inventory.
     */
    public String[] getSlots() {
        return this.slots;
    }

    public String[] getMirror() {
        return this.bank;
    }

    /**
     * Negative changes are written, sign flipped, before the "|" and positive ones after it, each
     * as "amount,key;". Changes of -3 for "1,2" and 2 for "4,5" give "3,1,2;|2,4,5;". Entry order
     * follows the HashMap.
     */
    public String serialize() {
        String build = "";
        String bak = "";
        for (Map.Entry<String,Integer> entry : this.changes.entrySet()) {
            if (entry.getValue() < 0) {
                build += (entry.getValue() * -1) + ",";
                build += entry.getKey() + ";";
            } else {
                bak += entry.getValue() + ",";

                bak += entry.getKey() + ";";
            }
        }
        return build + "|" + bak;
    }

    public int getCapacity() {
        return this.size;
    }

    /**
     * Returns 0 when the key is absent.
     */
    public final int getOrZero(Map<String, Integer> from, String key) {
        int n = 0;
        if (from.containsKey(key)) n = from.get(key);
        return n;
    }

    // moves amount of the item in slot into the bank: 0 on success, 1 if too few are carried, 2 if the bank is full
    public int consume(int slot, int amount) {
        if (this.slots[slot].equals("0")) {
            return 1;
        }

        // Only the key is taken from the given slot; the slot later rewritten is the first one
        // whose text equals the current total for that key.
        String key = this.slots[slot].split(",", 2)[1];


        // b is the current bank amount and t the current carried amount. With items 5, banks 2 and
        // no changes, consuming 3 turns bank "2,key" into "5,key" and the slot into "2,key", and
        // records -3. Consuming 2 more then sees b 5 and t 2, writes "7,key" and empties the slot.
        int b = getOrZero(this.banks, key) - getOrZero(this.changes, key);
        int s = getOrZero(this.items, key);
        int t = getOrZero(this.changes, key) + s;

        if (t < amount) {
            return 1;
        }

        int pos = indexOf(b + "," + key, this.bank);

        // With no bank entry for the key, the first empty bank place is used; if none is free, 2
        // is returned before anything changes.
        if (pos == -1) {
            pos = indexOf("0", this.bank);
            if (pos == -1) {
                return 2;
            }
            this.bank[pos] = (b + amount) + "," + key;
        } else {
            this.bank[pos] = (b + amount) + "," + key;
        }

        pos = indexOf(t + "," + key, this.slots);
        this.slots[pos] = (t == amount) ? "0" : ((t - amount) + "," + key);

        int change = getOrZero(this.changes, key) - amount;
        // A net change of zero is removed so serialize leaves the key out.
        this.changes.put(key, change);
        if (change == 0) this.changes.remove(key);
        else this.changes.put(key, change);
        return 0;
    }

    /**
     * Reverses consume for the key in bank place slot. It fails with nothing changed when the bank
     * holds fewer than amount, or when no slot has that key and none is empty. On success the bank
     * entry drops by amount, becoming "0" at zero, and changes rises by amount.
     */
    public boolean restore(int slot, int amount) {
        if (this.bank[slot].equals("0")) {
            return false;
        }

        String key = this.bank[slot].split(",", 2)[1];

        int b = getOrZero(this.banks, key) - getOrZero(this.changes, key);
        int s = getOrZero(this.items, key);
        int t = getOrZero(this.changes, key) + s;

        if (b < amount) return false;

        // put the withdrawn amount into a slot

        int pos = indexOf(t + "," + key, this.slots);
        if (pos == -1) {
            pos = indexOf("0", this.slots);
            if (pos == -1) return false;
            this.slots[pos] = (t + amount) + "," + key;
        } else {
            this.slots[pos] = (t + amount) + "," + key;
        }

        pos = indexOf((b) + "," + key, this.bank);

        int check = b - amount;
        if (check == 0) this.bank[pos] = "0";
        else this.bank[pos] = check + "," + key;

        t = getOrZero(this.changes, key) + amount;
        if (t == 0) this.changes.remove(key);
        else this.changes.put(key, t);
        return true;
    }
}
