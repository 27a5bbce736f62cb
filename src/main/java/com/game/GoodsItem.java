/*
 * Loads a fixed table of 16 goods records from the resource /bin/goods.bin and serves them by a
 * 1-based id. loadGoods must run before getGoods, which indexes the array that loadGoods fills.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 商品、物品
 */
public final class GoodsItem extends RoleInfo
{
    byte category;
    int healAmount;
    int manaAmount;
    private GoodsItem[] goods;
    
    public final void loadGoods() {
        if (goods == null) {
            goods = new GoodsItem[16];
        }
        final InputStream is = getClass().getResourceAsStream("/bin/goods.bin");
        final DataInputStream dis = new DataInputStream(is);
        try {
            // Each record is read field by field in file order. A failed read is printed and ends
            // the loop, and the stream is still closed below.
            for (int i=0; i<goods.length; ++i) {
                goods[i] = new GoodsItem();
                goods[i].kind = dis.readByte();
                goods[i].name = dis.readUTF();
                goods[i].description = dis.readUTF();
                goods[i].category = dis.readByte();
                goods[i].healAmount = dis.readInt();
                goods[i].manaAmount = dis.readInt();
                goods[i].attackPower = dis.readInt();
                goods[i].tier = dis.readByte();
                // cost 0 marks the entry as goods, so ShopScreen draws it with goodsIcons and buys
                // it through addGoods.
                goods[i].cost = 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            is.close();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    /**
     * Ids run from 1 to 16: id 1 gives goods[0] and id 16 gives goods[15], while 0, negatives and
     * 17 or more give null.
     */
    public final GoodsItem getGoods(final int id) {
        if (id > goods.length) {
            return null;
        }
        if (id-1 < 0) {
            return null;
        }
        return goods[id-1];
    }
}
