/*
 * Checks that PatternBuffer writes the bytes it is given at their positions and keeps the fill
 * type and pattern string. It also checks that Clear zeroes every byte of a buffer bigger than one
 * CopyBufferManager unit, sets position 0 and limit SIZE, and leaves the fill type as it was set.
 */
package DalmeTix;

import Common.Enums.FillType;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class PatternBufferTest
{
    // Больше одной единицы CopyBufferManager (2 МБ): Clear обнуляет весь буфер
    private static final int SIZE = 2097152 + 512;

    @Test
    public void OwnerFillsBytesAtPositionsAndClearZeroesTheBuffer()
    {
        PatternBuffer pattern = new PatternBuffer(SIZE, this);
        pattern.SetPatternType(FillType.Pattern, "DEADBEEF");
        // Bytes that Fill never wrote stay zero, e.g. index 2.
        pattern.Fill(0, new byte[]{(byte) 0xDE, (byte) 0xAD});
        // The last index, 2097152 + 511, lies past the first 2 MB unit.
        pattern.Fill(SIZE - 1, new byte[]{(byte) 0xEF});

        ByteBuffer buffer = pattern.Buffer().Buffer();
        assertEquals((byte) 0xDE, buffer.get(0));
        assertEquals((byte) 0xAD, buffer.get(1));
        assertEquals(0, buffer.get(2));
        assertEquals((byte) 0xEF, buffer.get(SIZE - 1));
        assertEquals(FillType.Pattern, pattern.FillType());
        assertEquals("DEADBEEF", pattern.Pattern());

        pattern.Clear();
        assertEquals(0, buffer.position());
        assertEquals(SIZE, buffer.limit());
        // Every byte is checked, including those past the first unit.
        for (int i = 0; i < SIZE; i++)
        {
            assertEquals(0, buffer.get(i), "byte " + i);
        }
        assertEquals(FillType.Pattern, pattern.FillType());
    }
}
