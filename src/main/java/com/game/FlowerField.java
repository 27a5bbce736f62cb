/*
 * Creates ten flowers, each with a random position and a frame index from 0 to 3, stored in
 * parallel arrays indexed by flower, then loads the shared flower sprite at frame 0.
 */
package com.game;

import java.util.Random;

public final class FlowerField {
    Sprite sprite;
    private int count = 10;
    int[] flowerFrames;
    int[] flowerX;
    int[] flowerY;
    private Random random = new Random();

    public FlowerField() {
        this.flowerY = new int[this.count];
        this.flowerX = new int[this.count];
        this.flowerFrames = new int[this.count];
        this.initialize();
    }

    private void initialize() {
        int[] values = this.flowerX;
        int i = 0;
        while (i < values.length) {
            // The remainder lies in -300..300, so abs yields 0..300 and x spans -200..100.
            values[i] = -200 + Math.abs(this.random.nextInt() % 301);
            ++i;
        }
        values = this.flowerY;
        i = 0;
        while (i < values.length) {
            // The same scheme with 141 gives y from 100 to 240.
            values[i] = 100 + Math.abs(this.random.nextInt() % 141);
            ++i;
        }
        i = 0;
        while (i < this.count) {
            this.flowerFrames[i] = Math.abs(this.random.nextInt() % 4);
            ++i;
        }
        this.sprite = new Sprite("/spx/hua.sprite", "/spx/hua.png");
        this.sprite.setFrame(0);
    }
}
