package DalmeTix.ImageFile;

public class LastImageFile {

    private final String name;
    private final long size;
    private final int sectorSize;

    /**
     * @param name image file name
     * @param size image file size
     * @param sectorSize sector size of the image file
     */
    public LastImageFile(String name, long size, int sectorSize) {
        this.name = name;
        this.size = size;
        this.sectorSize = sectorSize;
    }

    public String GetName() {
        return name;
    }

    public long GetSize() {
        return size;
    }

    public int SectorSize() {
        return sectorSize;
    }

}
