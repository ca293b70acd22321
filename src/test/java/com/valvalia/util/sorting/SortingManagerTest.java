/*
 * Checks SortingManager.sort on a mutable raw list of Person beans, ordered by properties named in
 * ISortDetail objects bundled into a SortInformationImpl. Each test sorts in place and compares
 * the list's toString with the expected order.
 */
package com.valvalia.util.sorting;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SortingManagerTest
{
    public static class Person
    {
        private final String name;
        private final int age;

        Person(String name, int age)
        {
            this.name = name;
            this.age = age;
        }

        public String getName() { return name; }

        public int getAge() { return age; }

        /**
         * Name and age run together, as in "bob30", so one string assert checks both keys of every
         * element.
         */
        public String toString() { return name + age; }
    }

    private static ISortDetail detail(final String field, final boolean ascending)
    {
        return new ISortDetail()
        {
            public String getField() { return field; }

            public boolean isAscending() { return ascending; }
        };
    }

    private static List people()
    {
        // "Alice" and "alice" tie on name when case is ignored, so age must break the tie.
        return new ArrayList(Arrays.asList(new Person("bob", 30), new Person("Alice", 25),
                                           new Person("carl", 25), new Person("alice", 20)));
    }

    @Test
    public void sortsByThePrimaryPropertyThenTheSecondaryIgnoringCase()
    {
        List list = people();
        SortingManager.sort(list, new SortInformationImpl(detail("name", true), detail("age", true)));
        assertEquals("[alice20, Alice25, bob30, carl25]", list.toString());
    }

    @Test
    public void descendingPrimaryReversesBothKeys()
    {
        List list = people();
        SortingManager.sort(list, new SortInformationImpl(detail("name", false), detail("age", true)));
        // Alice25 comes before alice20 here, so the secondary age key is reversed too.
        assertEquals("[carl25, bob30, Alice25, alice20]", list.toString());
    }

    @Test
    public void aNullPropertySortsByItsStringForm()
    {
        List list = new ArrayList(Arrays.asList(new Person("zed", 1), new Person(null, 2), new Person("bob", 3)));
        // With no secondary key, the null name is compared as "null", which falls between "bob"
        // and "zed".
        SortingManager.sort(list, new SortInformationImpl(detail("name", true), null));
        assertEquals("[bob3, null2, zed1]", list.toString());
    }
}
