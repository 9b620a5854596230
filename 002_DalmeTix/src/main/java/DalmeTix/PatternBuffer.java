/*
 * Keeps one fixed-size copy buffer along with a fill type and a pattern string. Callers set both
 * with SetPatternType, write raw bytes at an offset with Fill, and reset the buffer with Clear.
 */
package DalmeTix;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

public final class PatternBuffer
{
    private final CopyBuffer __Buffer;

    private FillType __FillType;
    private String __Pattern;

    public PatternBuffer(int bufferSize,Object bufferOwner)
    {
        if(bufferSize<=0)
            throw new IllegalArgumentException("bufferSize <= 0");
        if(bufferOwner==null)
            throw new IllegalArgumentException("bufferOwner");
        __Buffer=new CopyBuffer(bufferSize);
        __Buffer.Allocate(1,bufferOwner);
        __FillType=null;
        __Pattern="";
    }
    public final void SetPatternType(FillType type, String pattern)
    {
        if(type==null)
            throw new IllegalArgumentException("type");
        __FillType=type;
        __Pattern=pattern;
    }
    public final void Fill(int position, byte[] bytes)
    {
        if(bytes==null)
            throw new IllegalArgumentException("bytes");
        // The position is set first, so the bytes land starting at the given offset; nothing here
        // checks that the offset plus the array length fits within the capacity.
        __Buffer.Buffer().position(position);
        __Buffer.Buffer().put(bytes);
    }
    public final CopyBuffer Buffer()
    {
        return __Buffer;
    }
    public final FillType FillType()
    {
        return __FillType;
    }
    public String Pattern()
    {
        return __Pattern;
    }
    public void Clear()
    {
        // Clear resets the position, then writes zero bytes over the whole capacity; the fill type
        // and pattern keep their last values.
        __Buffer.Buffer().clear();
        __Buffer.Fill(0,__Buffer.Buffer().capacity(),(byte)0);
    }
}
