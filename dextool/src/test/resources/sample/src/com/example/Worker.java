/*
 * Returns the length of a word picked by n after the loop and failed parse: work(3) gives 5
 * ("three"), n outside 1 to 3 gives 4.
 */
package com.example;
public class Worker {
    int work(int n) {
        String s = "start";
        for (int i = 0; i < n; i++) {
            if (i % 2 == 0) s += "even"; else s += "odd";
        }
        try { Integer.parseInt(s); } catch (NumberFormatException e) { s = "caught"; }
        switch (n) { case 1: s = "one"; break; case 2: s = "two"; break; case 3: s = "three"; break; default: s = "many"; }
        return s.length();
    }
}
