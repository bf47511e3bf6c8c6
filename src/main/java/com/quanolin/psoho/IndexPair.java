/*
 * Holds two integer indices, a hash index and a track index; each starts at -1 until its setter is
 * called.
 */
package com.quanolin.psoho;

public class IndexPair {
    private int hashIndex = -1;
    private int trackIndex = -1;
    
    IndexPair() {}

    public int getHashIndex() {
        return hashIndex;
    } // method

    public void setHashIndex( int hashIndex ) {
        this.hashIndex = hashIndex;
    } // method

    public int getTrackIndex() {
        return trackIndex;
    } // method

    public void setTrackIndex( int trackIndex ) {
        this.trackIndex = trackIndex;
    } // method  

} // class
