package demoapp;

import java.io.File;

/** Calls tick until the file named by its argument exists (or two minutes have passed). */
public class Loop {

    static int tick(int i) {
        return i + 1;
    }

    public static void main(String[] args) throws Exception {
        File stop = new File(args[0]);
        System.out.println("running");
        for (int i = 0; i < 1200 && !stop.exists(); ) {
            i = tick(i);
            Thread.sleep(100);
        }
    }
}
