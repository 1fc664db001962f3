package demoapp;

import java.io.File;

/**
 * Calls tick until the file named by its argument exists (or two minutes have passed), and once a
 * file of that name ending with ".late" exists, loads Late and calls it too.
 */
public class Loop {

    static class Late {
        static void work() {
        }
    }

    static int tick(int i) {
        return i + 1;
    }

    public static void main(String[] args) throws Exception {
        File stop = new File(args[0]);
        File late = new File(args[0] + ".late");
        System.out.println("running");
        // At most 1200 rounds of 100 ms each, which is about two minutes. tick runs every round.
        for (int i = 0; i < 1200 && !stop.exists(); ) {
            i = tick(i);
            if (late.exists()) {
                // Late is first used only after the ".late" file appears, so it is loaded then and
                // not at start-up.
                Late.work();
            }
            Thread.sleep(100);
        }
    }
}
