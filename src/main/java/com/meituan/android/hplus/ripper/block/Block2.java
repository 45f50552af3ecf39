/*
 * The callbacks mirror a fragment's lifecycle, so implementers can pair onCreate with onDestroy,
 * onStart with onStop and onResume with onPause.
 */
package com.meituan.android.hplus.ripper.block;

/**
 * A block with a lifecycle: BlockManager attaches and creates it, its fragment forwards the other
 * callbacks.
 */
public interface Block2 extends Block {

    void setBlockManager(BlockManager manager);

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
