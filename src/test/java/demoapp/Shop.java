/*
 * A target application for the action tests. Each method gives one case for the pointcuts to
 * select, and main runs them in a fixed order, printing a result line for each. Finally main reads
 * two agent counters by reflection, which keeps agent classes out of this class at compile time.
 */
package demoapp;

/** A small application that the agent runs on in the tests. */
public class Shop {

    public static class Base {
        public int price(int count) {
            return count * 2;
        }
    }

    public static class Special extends Base {
        @Override
        public int price(int count) {
            // Overrides price, so a count of 5 gives 10 from Base and 15 from Special.
            return count * 3;
        }
    }

    public String order(String item, int count) {
        if (count < 0) {
            // Checked first, so a negative count never reaches the return.
            throw new IllegalArgumentException("negative count");
        }
        try {
            // Fails for item names like "apple"; the exception is caught here, so order still
            // returns normally.
            Integer.parseInt(item);
        } catch (NumberFormatException e) {
            // an item name is no number
        }
        return item + " x" + count;
    }

    public String checkout() {
        // Calls order from inside checkout, so one order call is nested in another method.
        return order("basket", 1);
    }

    static Thread courier;

    /** Makes a thread that orders once it is started. */
    public void pack() {
        // The thread is made inside pack, but it calls order only once main starts it, after pack
        // has returned.
        courier = new Thread(() -> System.out.println("result " + order("parcel", 1)));
    }

    public static long total(int count, long unit) {
        // count is widened to long before the multiplication: total(3, 4L) is 12.
        return count * unit;
    }

    public static void main(String[] args) throws Exception {
        Shop shop = new Shop();
        System.out.println("result " + shop.order("apple", 2));
        try {
            shop.order("pear", -1);
        } catch (RuntimeException e) {
            System.out.println("caught " + e);
        }
        System.out.println("result " + shop.checkout());
        shop.pack();
        courier.start();
        courier.join();
        System.out.println("result " + total(3, 4L));
        System.out.println("result " + new Base().price(5) + " " + new Special().price(5));
        // Loaded by name at run time, so this class compiles without the agent on its class path.
        Class<?> support = Class.forName("oracle.apmaas.agent.instrumentation.APMInstrumentationSupport");
        System.out.println("latest caught " + support.getField("ut_latestMonitoredThrowable").get(null));
        int[] counts = (int[]) Class.forName("oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector")
                .getMethod("getMetricAndReset").invoke(null);
        // Slots 3 and 4 of the returned array are printed under the labels observation and
        // application.
        System.out.println("failures observation=" + counts[3] + " application=" + counts[4]);
    }
}
