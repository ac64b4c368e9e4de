package com.alronix.pettime.wheelview1;

/**
 * The items of a {@link WheelView1}, shown as their text.
 */
public class ArrayWheelAdapter1<T> {

    private final T[] items;

    public ArrayWheelAdapter1(T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * @return the item's text, "" for a null item, or null outside the items.
     */
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return items[index] == null ? "" : items[index].toString();
    }
}
