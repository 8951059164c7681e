/*
 * Returning true marks the long press as handled, so no default long-press action follows.
 */
package com.telvoria;

/** 长按监听：总是消费长按事件。*/
public final class ConsumeLongClickListener implements android.view.View.OnLongClickListener {
    @Override public boolean onLongClick(android.view.View v){
        return true;
    }
}
