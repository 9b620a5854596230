/*
 * Holds a name and a long size, both fixed in the constructor and read through the getters.
 */
package DalmeTix.ImageFile;

public class LastImageFile
{
    private final String __Name;
    private final long __Size;

    public LastImageFile(String Name, long Size)
    {
        __Name = Name;
        __Size = Size;
    }

    public String GetName()
    {
        return __Name;
    }

    public long GetSize()
    {
        return __Size;
    }
}
