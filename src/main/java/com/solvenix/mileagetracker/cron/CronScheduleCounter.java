/*
 * Holds one field of a cron schedule: parseData reads the field's allowed values from the shared
 * StringParser into a sorted array, and an empty array means every value from min to max.
 * CronSchedule uses getCellCount to build the weights, getCell to turn a calendar value into a
 * cell index, and getValueInCell to turn an index back into a value. A counter whose weightCalc is
 * false always gives cell 0 and value -1, and CronSchedule leaves it out of the JSN.
 */
package com.solvenix.mileagetracker.cron;

import java.util.Arrays;

class CronScheduleCounter {
    private final String name;
    private final int min;
    private final int max;
    /**
     * Null until parseData or setAllValues runs; after parsing the array is sorted and duplicates
     * are kept.
     */
    private int[] values;// empty array means no constraints
    /**
     * Names that may stand in place of numbers; a matched name adds its index as the value, which
     * equals the real value only when minVal is 0, as it is for day of week.
     */
    private final String[] keys;

    /**
     * Calendar field constant that CronSchedule reads and writes for this counter.
     */
    final int calendarItem;

    boolean weightCalc = true; // determine if the value of this counter take
                               // part of jSN
    long weight;

    CronScheduleCounter(int calendarItem, String name, int minVal, int maxVal) {
        this.name = name;
        this.max = maxVal;
        this.min = minVal;
        this.keys = new String[0];
        this.calendarItem = calendarItem;
    }

    CronScheduleCounter(int calendarItem, boolean weightCalc, String name, int minVal, String... keys) {
        this.name = name;
        // The range is taken from the number of keys, so seven day names with min 0 give 0 to 6.
        this.max = minVal + keys.length - 1;
        this.min = minVal;
        this.keys = keys;
        this.calendarItem = calendarItem;
        this.weightCalc = weightCalc;
    }

    /**
     * Inverse of getCell: with no list the cell is an offset from min, and otherwise it is an
     * index into the sorted values.
     */
    int getValueInCell(int x) {
        if (!weightCalc) {
            return -1;
        }
        if (values.length == 0) {
            return x + min;
        }
        return values[x];
    }

    int getCell(int x) {
        if (!weightCalc) {
            return 0;
        }
        if (values.length == 0) {
            return x - min;
        }
        // Scans from the top for the largest allowed value not above x, so a time between two
        // allowed values belongs to the one before it; with [0, 15, 30, 45] a minute of 37 gives
        // cell 2, and with no list the cell is x - min, which is negative below min.
        for (int i = values.length - 1; i >= 0; i--) {
            if (x >= values[i]) {
                return i;
            }
        }
        return 0;// value is not defined, and mast be started
    }

    /**
     * Whether the field takes the value; a field not parsed or with no list takes every value.
     */
    boolean allows(int x) {
        // The binary search depends on the sort done by parseData.
        return values == null || values.length == 0 || Arrays.binarySearch(values, x) >= 0;
    }

    /**
     * Number of cells this counter adds as one digit of the JSN: the whole range, or the count of
     * listed values, duplicates included.
     */
    int getCellCount() {
        if (values.length == 0) {
            return this.max - this.min + 1;
        }
        return values.length;
    }

    /**
     * Growable int buffer that holds a field's values while it is parsed.
     */
    private static class IntArrayList {

        int[] data = new int[0];
        int size;

        IntArrayList() {
        }

        public void add(int x) {
            // When full, grows by the slot being added plus ten spare.
            ensureCapacity(1, 10);
            data[size++] = x;
        }

        void ensureCapacity(final int aboutToAdd) {
            // Grows by exactly aboutToAdd; parseData calls this before it fills a range.
            if (size + aboutToAdd >= data.length) {
                int[] src = data;
                data = new int[data.length + aboutToAdd];
                System.arraycopy(src, 0, data, 0, size);
            }
        }

        void ensureCapacity(final int aboutToAdd, final int extraExtra) {
            if (size + aboutToAdd >= data.length) {
                int[] src = data;
                data = new int[data.length + aboutToAdd + extraExtra];
                System.arraycopy(src, 0, data, 0, size);
            }
        }

        int[] toArray() {
            int[] res = new int[size];
            System.arraycopy(data, 0, res, 0, size);
            return res;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(data[i]);
            }
            sb.append("]");
            return sb.toString();
        }

    }

    void parseData(StringParser st) {
        IntArrayList values = new IntArrayList();
        // '*' allows the whole range; '?' does the same and also drops the counter from the JSN.
        if (st.compareAdv('*')) {// any values
            setAllValues();
            return;
        } else if (st.compareAdv('?')) {// any values
            weightCalc = false;
            setAllValues();
            return;
        } else if (st.hasData()) {
            // Reads a comma-separated list of names, single numbers and ranges with an optional
            // /step, and leaves the parser after this field so the next counter can continue.
            while (st.hasData()) {
                // A name is checked before a number and is always added as a single value, never
                // as the start of a range.
                int x = st.compareOneWordFormListIgnoreCase(keys);
                if (x >= 0) {
                    values.add(x);
                } else {
                    int startPos = st.getPos();
                    int start = st.readIntAdv();
                    // The start of a number or range must lie within min to max.
                    if (start < min) {
                        throw new IllegalStateException(st.createErrorMessage(startPos, "start=" + start + " is less than min=" + min));
                    }
                    if (start > max) {
                        throw new IllegalStateException(st.createErrorMessage(startPos, "start=" + start + " is higher than max=" + max));
                    }
                    if (st.compare('-')) {// range
                        int stop = st.compareOneWordFormListIgnoreCase(keys);
                        if (stop < 0) {
                            startPos = st.getPos();
                            stop = st.readIntAdv();
                            if (stop > max) {
                                throw new IllegalStateException(st.createErrorMessage(startPos, "stop value is higher than max=" + this.max));
                            }
                        }
                        int step = 1;
                        if (st.compare('/')) {// read the number and go
                            startPos = st.getPos();
                            step = st.readIntAdv();
                            if (step < 1) {
                                throw new IllegalStateException(st.createErrorMessage(startPos, "increment must be positive integer"));
                            }
                        }
                        // An ordinary range counts up by the step, so 0-10/5 gives 0, 5 and 10.
                        if (start <= stop) {
                            values.ensureCapacity(stop - start + 1);
                            for (int i = start; i <= stop; i += step) {
                                values.add(i);
                            }
                        } else {
                            // range wraps around past max back to min
                            int range = max - min + 1;
                            // Counts from start up to stop plus one full range and folds each
                            // number back with a modulo; hours 22-2 give 22, 23, 0, 1 and 2, and
                            // months 11-2 with min 1 give 11, 12, 1 and 2.
                            values.ensureCapacity(max - start + 1 + stop - min + 1);
                            for (int i = start - min; i <= stop - min + range; i += step) {
                                values.add(i % range + min);
                            }
                        }
                    } else {
                        values.add(start);
                    }
                }

                // Only a comma continues the list; anything else ends this field.
                if (!st.compare(',')) {
                    break;
                }
            }
            this.values = values.toArray();
            // Items may be written in any order, and getCell's scan and the binary search in
            // allows need them sorted.
            Arrays.sort(this.values);
        } else {
            // Reached when the parser has no data left, for example when the text has fewer fields
            // than there are counters.
            throw new IllegalStateException(st.createErrorMessage(st.getPos(), "unable to parse data in " + st));
        }
    }

    void setAllValues() {
        // An empty array means the full range from min to max.
        values = new int[0];
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Describes the counter for debugging; an unweighted counter shows no weight.
        if (!weightCalc) {
            return name + ": (weight=NA)";
        }
        if (values == null) {
            return name + ": values=null";
        }
        StringBuilder sb = new StringBuilder(name + ": (weight=" + weight + "):");
        if (values == null) {
            sb.append("null");
        } else if (values.length == 0) {
            sb.append("Range ");
            sb.append(min);
            sb.append("-");
            sb.append(max);
        } else {
            sb.append("values:[");
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(values[i]);
            }
            sb.append("]");
        }
        return sb.toString();
    }
}
