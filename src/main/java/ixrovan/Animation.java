/*
 * Parses a whitespace-separated text animation resource into named animations and draws the frame
 * that a given time selects. The constructor reads a header and then, for each animation, a name,
 * a slot interval and a list of frames, each frame holding parts of four numbers (object id, x, y,
 * part transform). It then builds a per-slot table naming the frame shown in each time slot. draw
 * wraps the time into the cycle, looks up the frame, applies the optional id shift set by
 * setRemap, and places each part's transformed box through GameResources. readString and readInt
 * share a one-element cursor array that each call moves past its token and one delimiter byte.
 */
package ixrovan;

import vallevel.GameResources;

public class Animation
{
    /**
     * Indexed by a two-bit turn count in bits 0–1 plus the mirror bit 4, so indexes run 0–7; each
     * entry is the transform code passed to drawObjectTransformed.
     */
    private static final int FLIP_TABLE[] = new int[] { 0, 5, 3, 6, 2, 7, 1, 4 };

    /**
     * frames[a][f][i] holds four shorts for part i of frame f: object id with palbase added, x
     * offset, y offset and the part's own transform bits.
     */
    private short frames[][][][];
    private String frameNames[];
    private short frameInterval[];
    /**
     * rowSize[a][f] is how many time slots frame f occupies, and frameIndex[a] lists the frame
     * shown in each slot; rowSize {2,0,1} gives frameIndex {0,0,2}.
     */
    private short rowSize[][];
    private short frameIndex[][];
    private int remapStart = -1;
    private int remapEnd = -1;
    private int remapShift;

    /**
     * The byte is masked to 0–255 first, so every value up to 32 (space and control characters)
     * counts as whitespace and bytes of 128 or more do not.
     */
    private boolean isSpace(byte[] data, int pos)
    {
        if((data[pos] & 0xFF) > ' ')
            return false;
        else
            return true;
    }

    /**
     * Skips whitespace, then takes either a bare token ending at whitespace or a quoted run ending
     * at the next quote; the cursor lands one past the end, consuming the delimiter or closing
     * quote. If only whitespace remains, data[p0] is past the end and the constructor turns the
     * IndexOutOfBoundsException into a format error.
     */
    private String readString(byte[] data, int[] pos)
    {
        int p0, p1;
        boolean quoted = false;
        
        p0 = pos[0];
        while(p0 < data.length && isSpace(data, p0))
            p0++;
        if(data[p0] == '"')
        {
            p0++;
            quoted = true;
        }
        p1 = p0;
        if(!quoted)
        {
            while(p1 < data.length && !isSpace(data, p1))
                p1++;
        }
        else
        {
            while(p1 < data.length && data[p1] != '"')
                p1++;
        }
        String res = new String(data, p0, p1 - p0);
        pos[0] = p1 + 1;
        return res;
    }

    /**
     * Gathers digits and minus signs, then sums from the rightmost digit with a growing place
     * value, negating the running sum at each minus; "-12" gives 2, then 12, then -12. No
     * NumberFormatException can come from here, and a token with no digits yields 0.
     */
    private int readInt(byte[] data, int[] pos)
    {
        int p0, p1;
        int k;
        
        p0 = pos[0];
        while(p0 < data.length && isSpace(data, p0))
            p0++;
        p1 = p0;
        while(p1 < data.length && (data[p1]>='0'&&data[p1]<='9' || data[p1]=='-'))
            p1++;
        k = 1;
        int res = 0;
        for(int i = p1 - 1; i >= p0; i--)
        {
            if(data[i] == '-')
                res *= -1;
            else
            {
                res += (data[i] - '0') * k;
                k *= 10;
            }
        }
        pos[0] = p1 + 1;
            
        return res;
    }

    public Animation(int id, int palbase)
    {
        byte[] data = GameResources.readResourceBytes(id);
        final int pos[] = { 0, 0 };
        
        try
        {
            if(readString(data, pos).compareTo("aedit") != 0)
                throw new RuntimeException("Incorrect animation data format: not an aedit resource file");
            int ar, rv, sv;
            ar = readInt(data, pos);
            rv = readInt(data, pos);
            sv = readInt(data, pos);
            // The first two version numbers must both be 2; the third may take any value and only
            // appears in the message.
            if(ar != 2 || rv != 2 )
                throw new RuntimeException("Incompatible animation data version "+
                                           ar + "." + rv + "." + sv +
                                           ", expected " + 2 + "." + 2 + ".X");
            int animations = readInt(data, pos);
            frames = new short[animations][][][];
            frameNames = new String[frames.length];
            frameInterval = new short[frames.length];
            rowSize = new short[frames.length][];
            frameIndex = new short[frames.length][];
            for(int a = 0; a < frames.length; a++)
            {
                frameNames[ a ] = readString(data, pos);
                frameInterval[ a ] = (short)readInt(data, pos);
                // rowsInAnim is the number of frames in this animation; each frame record then
                // gives its slot count, its part count and four numbers per part.
                int rowsInAnim = readInt(data, pos);
                frames[ a ] = new short[ rowsInAnim ][][];
                int totalRows = 0;
                rowSize[ a ] = new short[ frames[ a ].length ];
                for(int f = 0; f < frames[ a ].length; f++)
                {
                    rowSize[ a ][ f ] = (short)readInt(data, pos);
                    totalRows += rowSize[ a ][ f ];
                    int rowsInFrame = readInt(data, pos);
                    frames[ a ][ f ] = new short[ rowsInFrame ][ 4 ];
                    for(int i = 0; i < frames[ a ][ f ].length; i++)
                    {
                        frames[ a ][ f ][ i ][ 0 ] = (short)(readInt(data, pos) + palbase);
                        frames[ a ][ f ][ i ][ 1 ] = (short)readInt(data, pos);
                        frames[ a ][ f ][ i ][ 2 ] = (short)readInt(data, pos);
                        frames[ a ][ f ][ i ][ 3 ] = (short)readInt(data, pos);
                    }
                }

                // Walks the slots in order, skipping frames with zero slots: r is the frame being
                // filled and c counts slots already given to it, so with rowSize {2,0,1} the slots
                // get frames 0, 0, then 2.
                int r = 0;
                frameIndex[a] = new short[totalRows];
                while(r < rowSize[a].length && rowSize[a][r]==0)
                {
                    r++;
                }
                int c = 0;
                for(int i=0; i < totalRows; i++)
                {
                    frameIndex[a][i] = (short)r;
                    c++;
                    if (c >= rowSize[a][r])
                    {
                        do {
                            r++;
                        } while (r < rowSize[a].length && rowSize[a][r]==0);
                        c = 0;
                    }
                }
            }
        }
        catch(IndexOutOfBoundsException ioe)
        {
            throw new RuntimeException("Incorrect animation data format: Index out of bounds");
        }
        catch(NumberFormatException nfe)
        {
            throw new RuntimeException("Incorrect animation data format: Number format exception");
        }
    }

    /**
     * Cycle length in time units is interval times slot count; an interval of 100 with 3 slots
     * gives 300, and an unknown cycle gives -1.
     */
    public int getCycleLength(int cycle)
    {
        if(cycle < 0 || cycle >= frames.length)
            return -1;
        return frameInterval[ cycle ] * frameIndex[cycle].length;
    }

    /**
     * Object ids from first to last inclusive are shifted by shift when drawn; the range is off
     * while remapStart is -1.
     */
    public void setRemap( int first, int last, int shift )
    {
        remapStart = first;
        remapEnd = last;
        remapShift = shift;
    }

    // Maps an offset through the mirror (4), flip (2) and axis swap (1) bits of a transform
    private static int flipX( int x, int y, int transform )
    {
        if(( transform & 4 ) != 0 ) x = -x;
        if(( transform & 2 ) != 0 ) { x = -x; y = -y; }
        if(( transform & 1 ) != 0 ) return -y;
        
        return x;
    }

    /**
     * Mirrors flipX step for step but yields the y coordinate, or the x when the axis swap bit is
     * set; with transform 1 the point (3,5) maps to (-5,3).
     */
    private static int flipY( int x, int y, int transform )
    {
        if(( transform & 4 ) != 0 ) x = -x;
        if(( transform & 2 ) != 0 ) { x = -x; y = -y; }
        if(( transform & 1 ) != 0 ) return x;
        
        return y;
    }

    public int indexOfName( String s )
    {
        for( int i = 0; i < frameNames.length; i++ )
        {
            if( frameNames[ i ].equals( s ) )
                return i;
        }

        return -1;
    }

    /**
     * Returns -1 for an unknown cycle, -2 when the slot names a frame outside the animation, and 0
     * after drawing every part of the frame.
     */
    public int draw( GameResources g, int cycle, int time, int x, int y, int transform )
    {
        if( cycle < 0 || cycle >= frames.length )
            return -1;
        
        short index;
        
        if( cycle < 0 || cycle >= frames.length )
            index = -1;
        else
        {
            int length = getCycleLength( cycle );
            // Wraps time into 0..length-1 even when negative: with length 300 and time -50 the
            // remainder is -50, then 250, which selects slot 2 for an interval of 100.
            time = time % length;
            if( time < 0 )
                time += length;
            
            index = frameIndex[ cycle ][ time / frameInterval[ cycle ] ];
        }

        if( cycle < 0 || cycle >= frames.length )
            return -1;
        if( index < 0 || index >= frames[ cycle ].length )
            return -2;

        for( int i = 0; i < frames[ cycle ][ index ].length; i++ )
        {
            int k = frames[ cycle ][ index ][ i ][ 0 ];

            // The shift is applied to the id after palbase was added at load time, so setRemap
            // bounds are compared against those shifted ids.
            if(( remapStart != -1 ) && ( k >= remapStart ) && ( k <= remapEnd ) )
                k += remapShift;

            int mx = frames[ cycle ][ index ][ i ][ 1 ];
            int my = frames[ cycle ][ index ][ i ][ 2 ];

            int trans = frames[ cycle ][ index ][ i ][ 3 ];

            int w = GameResources.getObjectWidth( k );
            int h = GameResources.getObjectHeight( k );
            // A part whose own transform swaps axes has its width and height exchanged, done in
            // place with three XORs.
            if(( trans & 1 ) != 0 )
            {
                h ^= w;
                w ^= h;
                h ^= w;
            }
            // Both corners of the part box go through the sprite transform and the smaller
            // coordinates become the top-left, so mirrored parts stay in place; with transform 4,
            // mx 2 and width 10, fx1 is -2, fx2 is -12 and limx is -12.
            int my2 = my + h;
            int mx2 = mx + w;

            int fx1 = flipX( mx, my, transform );
            int fx2 = flipX( mx2, my2, transform );
            int fy1 = flipY( mx, my, transform );
            int fy2 = flipY( mx2, my2, transform );

            int limx = (( fx1 < fx2 ) ? fx1 : fx2 );
            int limy = (( fy1 < fy2 ) ? fy1 : fy2 );

            int r = trans & 3;
            int f = transform & 3;
            int s = transform & 4;

            // Under a mirror the part's turn count is negated, so turns compose in reverse order
            // before being added to the sprite's turn count.
            if(( s & 4 ) != 0 )
                r = -r;

            // The table index is ((r + f) & 3) | (s ^ part mirror bit); for r 1, f 0, s 4 and no
            // part mirror, r becomes -1, giving 3 | 4 = 7.
            g.drawObjectTransformed( k, x + limx, y + limy, 0, FLIP_TABLE[ r + f & 3 | s ^ ( trans & 4 ) ] );
        }

        return 0;
    }
}
