package org.zalrelin.midp.bowling;

/* Class for representing a pixel offset */    
class Offset 
{
    /* Screen offset */
    int originX, originY; 
    /* Accumulated offset */
    int totalX, totalY;   
    
    public static boolean active;
    
    void move( int xShift, int yShift )
    {
	originX += xShift;     totalX += xShift;
	originY += yShift;     totalY += yShift;
    }
}
