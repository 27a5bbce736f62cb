/*
 * A menu tree node; getChild picks children by 1-based index.
 */
package com.game;

public final class MenuNode {
  int order;
  int cost;
  MenuNode[] children;

  public final MenuNode getChild(int index) {
    return this.children[index - 1];
  }
}
