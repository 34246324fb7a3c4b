/*
 * Builds a list comparison fluently: compareList takes both lists, and the optional setters
 * replace the equality test and the two consumers. execute then walks the new list first and the
 * old one second. Example: old [a, b] and new [b, c] report c as added, then a as removed.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * Compares an old and a new list: execute hands each new item missing from the old list to the
 * newList consumer, and each old item missing from the new list to the remove consumer.
 */
public class CompareUtils<T> {
    private final List<T> oldList;
    private final List<T> newList;
    /**
     * Defaults to equals; consumers that are never set ignore their items.
     */
    private BiPredicate<T, T> same = Object::equals;
    private Consumer<T> added = t -> { };
    private Consumer<T> removed = t -> { };

    private CompareUtils(List<T> oldList, List<T> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    public static <T> CompareUtils<T> compareList(List<T> oldList, List<T> newList) {
        return new CompareUtils<>(oldList, newList);
    }

    public CompareUtils<T> filter(BiPredicate<T, T> same) {
        this.same = same;
        return this;
    }

    public CompareUtils<T> newList(Consumer<T> added) {
        this.added = added;
        return this;
    }

    public CompareUtils<T> remove(Consumer<T> removed) {
        this.removed = removed;
        return this;
    }

    public void execute() {
        for (T item : newList) {
            // Each lookup scans the whole other list, so the cost grows with the product of the
            // sizes. A duplicate missing from the other list is reported once per copy.
            if (!contains(oldList, item)) added.accept(item);
        }
        for (T item : oldList) {
            if (!contains(newList, item)) removed.accept(item);
        }
    }

    private boolean contains(List<T> list, T item) {
        for (T t : list) {
            if (same.test(t, item)) return true;
        }
        return false;
    }
}
