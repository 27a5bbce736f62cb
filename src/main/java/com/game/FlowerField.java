package com.game;

import java.util.Random;

public final class FlowerField {
    Sprite sprite;
    private int count = 10;
    int[] reserved;
    int[] reserved_x;
    int[] reserved_y;
    private Random random = new Random();

    public FlowerField() {
        this.reserved_y = new int[this.count];
        this.reserved_x = new int[this.count];
        this.reserved = new int[this.count];
        this.initialize();
    }

    private void initialize() {
        int[] values = this.reserved_x;
        int i = 0;
        while (i < values.length) {
            // Each x falls in -200..100 and each y in 100..240. Math.abs on the remainder keeps
            // the offset non-negative.
            values[i] = -200 + Math.abs(this.random.nextInt() % 301);
            ++i;
        }
        values = this.reserved_y;
        i = 0;
        while (i < values.length) {
            values[i] = 100 + Math.abs(this.random.nextInt() % 141);
            ++i;
        }
        i = 0;
        while (i < this.count) {
            // Each value is 0..3.
            this.reserved[i] = Math.abs(this.random.nextInt() % 4);
            ++i;
        }
        this.sprite = new Sprite("/spx/hua.sprite", "/spx/hua.png");
        this.sprite.setFrame(0);
    }
}
