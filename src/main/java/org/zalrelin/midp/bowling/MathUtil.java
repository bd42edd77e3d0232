/*
 * Whole-number trigonometry, square root and random numbers, with fractions held in thousandths;
 * cos and asin are built on sin.
 */
package org.zalrelin.midp.bowling;

import java.util.Random;

/* Integer arithmetic for the game, as CLDC 1.0 has no float or double */
class MathUtil
{
    private static Random random = new Random();

    /* Sine of whole degrees, in thousandths */
    static int sin( int degrees )
    {
	int d = degrees % 360;
	if ( d < 0 )
	    d += 360;
	if ( d > 180 )
	    return -sin( d - 180 );
	/* Bhaskara's approximation, within two thousandths */
	int p = d * ( 180 - d );
	// At 90 degrees p is 8100, giving 4000 * 8100 / 32400 = 1000, and that largest product stays
	// well within int.
	return 4000 * p / ( 40500 - p );
    }

    /* Cosine of whole degrees, in thousandths */
    static int cos( int degrees )
    {
	return sin( degrees % 360 + 90 );
    }

    /* Arc sine of a value in thousandths, in whole degrees */
    static int asin( int value )
    {
	int degrees = 0;
	while ( degrees < 90 && sin( degrees ) < Math.abs( value ) )
	    degrees++;
	return value < 0 ? -degrees : degrees;
    }

    /* Integer square root, by Newton's method */
    static int sqrt( int value )
    {
	int root = value;
	// The unsigned shift halves correctly even when value + 1 overflows; for 10 the guesses run
	// 10, 5, 3, then stop at 3.
	int next = ( root + 1 ) >>> 1;
	while ( next < root ) {
	    root = next;
	    next = ( root + value / root ) >> 1;
	}
	return root;
    }

    /* Random number from 0 to n - 1 */
    static int randomInt( int n )
    {
	// Clearing the sign bit keeps the result from 0 to n - 1; n must be positive.
	return ( random.nextInt() >>> 1 ) % n;
    }
}
