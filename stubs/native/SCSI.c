/*
 * Plain stand-in of libSCSI (the JNI library of DalmeTix.SCSI.Native) for a machine without the devices.
 *
 * It holds one disk per device path /dev/sd<letters> that the Java side opens (made on the first open), keeps its
 * data (sparse memory, or a file a setting names) and its state (capacity, HPA/DCO limits, start/stop, SMART
 * attributes), and carries out the CDBs DalmeTix sends: TEST UNIT READY, INQUIRY (standard and VPD 0x80), START
 * STOP UNIT, READ CAPACITY(10/16), READ/WRITE/VERIFY(10/16), and ATA PASS-THROUGH(12/16) (plus the vendor
 * pass-through CDBs of USB bridges) carrying IDENTIFY DEVICE, SMART
 * (READ DATA, READ THRESHOLDS, ENABLE, DISABLE, RETURN STATUS), DCO (IDENTIFY, SET, RESTORE), READ NATIVE MAX
 * (EXT), SET MAX (EXT) and READ VERIFY (EXT). Anything else gets CHECK CONDITION with sense data from its state:
 * ILLEGAL REQUEST for what it does not carry out, ABORTED COMMAND with an ATA status return descriptor for an ATA
 * command it aborts, MEDIUM ERROR for a listed bad LBA, NOT READY while stopped, DATA PROTECT on a read-only open.
 *
 * Settings: an environment variable, else a Java system property of the same name; NAME_<letters> (e.g.
 * SCSI_STUB_MODEL_b for /dev/sdb) before NAME. Read when the disk is made (first open of its path).
 *   SCSI_STUB_DISK          backing file (created, and extended to the capacity); unset: data in memory
 *   SCSI_STUB_SECTORS       sector count (default: size of an existing backing file, else 2097152)
 *   SCSI_STUB_SECTOR_SIZE   logical sector size in bytes (512)
 *   SCSI_STUB_VENDOR        INQUIRY vendor ("ATA")
 *   SCSI_STUB_MODEL         ATA model; INQUIRY product is its first 16 characters ("STUB DISK SD<LETTERS>")
 *   SCSI_STUB_SERIAL        serial number, ATA and VPD 0x80 ("STUB<LETTERS>")
 *   SCSI_STUB_FIRMWARE      firmware revision ("1.0")
 *   SCSI_STUB_REMOVABLE     1: INQUIRY RMB set (0)
 *   SCSI_STUB_PASSTHROUGH   pass-through CDBs answered: sat,jmicron,cypress,sunplus,iodata,logitec or none ("sat")
 *   SCSI_STUB_LBA48         0: no 48-bit feature set in IDENTIFY (1)
 *   SCSI_STUB_SSD           1: IDENTIFY word 217 = 1, non-rotating (0)
 *   SCSI_STUB_SMART         SMART attributes id:value:worst:raw:threshold,... (a small default set); the raw values
 *                           of 4 (start/stop count), 241 (sectors written) and 242 (sectors read) follow the commands
 *   SCSI_STUB_SMART_ENABLED 0: SMART disabled until SMART ENABLE (1)
 *   SCSI_STUB_BAD_LBAS      LBAs (n or n-m, comma separated) that give MEDIUM ERROR on read, write and verify
 *   SCSI_STUB_TIMEOUT_LBAS  LBAs where a command hangs until its timeout and then reports a timeout
 *   SCSI_STUB_ABSENT        1: the path does not open (no such device) (0)
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_DISKS 64
#define MAX_HANDLES 256
#define HANDLE_BASE 3
#define CHUNK_SIZE (1 << 20)
#define MAX_RANGES 64
#define MAX_ATTRIBUTES 30
#define SENSE_SIZE 32

/* SG_IO directions (scsi/sg.h) */
#define SG_DXFER_NONE (-1)
#define SG_DXFER_TO_DEV (-2)
#define SG_DXFER_FROM_DEV (-3)

/* codes of ExecuteCommand (DalmeTix.USB.SCSIResultNativelyAnalyzed) */
#define STATUS_OK 0
#define STATUS_IOCTL_ERROR (-1)
#define STATUS_TIMEOUT 1
#define STATUS_ABORTED 2
#define STATUS_NOT_READY 3
#define STATUS_INVALID_OP 4
#define STATUS_ILLEGAL_REQ 5
#define STATUS_MEDIUM_HARD 6
#define STATUS_UNIT_ATTENTION 7
#define STATUS_OTHER_ERROR 8

/* sense keys */
#define SK_NO_SENSE 0x0
#define SK_RECOVERED 0x1
#define SK_NOT_READY 0x2
#define SK_MEDIUM_ERROR 0x3
#define SK_ILLEGAL_REQUEST 0x5
#define SK_DATA_PROTECT 0x7
#define SK_ABORTED_COMMAND 0xB

/* ATA registers */
#define ATA_DRDY_DSC 0x50
#define ATA_ERR 0x01
#define ATA_ABRT 0x04
#define ATA_IDNF 0x10
#define ATA_UNC 0x40

/* pass-through forms */
#define PT_SAT 1
#define PT_JMICRON 2
#define PT_CYPRESS 4
#define PT_SUNPLUS 8
#define PT_IODATA 16
#define PT_LOGITEC 32

typedef struct {
    int id, value, worst, threshold;
    uint64_t raw;
} Attribute;

typedef struct {
    uint64_t first, last;
} Range;

typedef struct {
    char letters[16];
    int fd;                     /* backing file, or -1 */
    unsigned char **chunks;     /* sparse memory when there is no file */
    uint64_t chunkCount;
    uint64_t sectors;           /* physical capacity */
    uint64_t dcoMax;            /* last LBA allowed by DCO */
    uint64_t maxLba;            /* last visible LBA (SET MAX / HPA) */
    uint32_t sectorSize;
    char vendor[9], model[41], serial[21], firmware[9];
    int removable, lba48, ssd, started, smartEnabled, passThrough, absent;
    Attribute attributes[MAX_ATTRIBUTES];
    int attributeCount;
    Range bad[MAX_RANGES], slow[MAX_RANGES];
    int badCount, slowCount;
} Disk;

typedef struct {
    Disk *disk;
    int readOnly;
} Handle;

/* outcome of one command */
typedef struct {
    int check;                  /* CHECK CONDITION */
    int timedOut;
    unsigned char sense[SENSE_SIZE];
} Reply;

/* ATA taskfile */
typedef struct {
    int features, count, device, command;
    uint64_t lba;
    int ext;
} Ata;

static Disk *Disks[MAX_DISKS];
static Handle Handles[MAX_HANDLES];
static pthread_mutex_t Lock = PTHREAD_MUTEX_INITIALIZER;

/* ------------------------------------------------------------------ settings */

static int Property(JNIEnv *env, const char *key, char *out, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, key);
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, name);
    int found = 0;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    } else if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", text);
        (*env)->ReleaseStringUTFChars(env, value, text);
        found = 1;
    }
    (*env)->DeleteLocalRef(env, name);
    if (value != NULL)
        (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, system);
    return found;
}

/* NAME_<letters>, then NAME; environment first, then Java system property */
static const char *Setting(JNIEnv *env, const char *name, const char *letters, char *out, size_t size)
{
    char keys[2][128];
    snprintf(keys[0], sizeof keys[0], "%s_%s", name, letters);
    snprintf(keys[1], sizeof keys[1], "%s", name);
    for (int i = 0; i < 2; i++) {
        const char *value = getenv(keys[i]);
        if (value != NULL) {
            snprintf(out, size, "%s", value);
            return out;
        }
        if (Property(env, keys[i], out, size))
            return out;
    }
    return NULL;
}

static uint64_t NumberSetting(JNIEnv *env, const char *name, const char *letters, uint64_t defaultValue)
{
    char text[64];
    if (Setting(env, name, letters, text, sizeof text) == NULL || text[0] == 0)
        return defaultValue;
    return strtoull(text, NULL, 0);
}

static void TextSetting(JNIEnv *env, const char *name, const char *letters, char *out, size_t size, const char *defaultValue)
{
    if (Setting(env, name, letters, out, size) == NULL)
        snprintf(out, size, "%s", defaultValue);
}

static int ParseRanges(const char *text, Range *ranges)
{
    int count = 0;
    while (text != NULL && *text && count < MAX_RANGES) {
        char *end;
        uint64_t first = strtoull(text, &end, 0);
        if (end == text)
            break;
        uint64_t last = first;
        if (*end == '-')
            last = strtoull(end + 1, &end, 0);
        ranges[count].first = first;
        ranges[count].last = last;
        count++;
        text = strchr(end, ',');
        if (text != NULL)
            text++;
    }
    return count;
}

static void ParseAttributes(Disk *d, const char *text)
{
    d->attributeCount = 0;
    while (text != NULL && *text && d->attributeCount < MAX_ATTRIBUTES) {
        Attribute a = {0, 0, 0, 0, 0};
        unsigned long long raw = 0;
        if (sscanf(text, "%d:%d:%d:%llu:%d", &a.id, &a.value, &a.worst, &raw, &a.threshold) >= 4) {
            a.raw = raw;
            d->attributes[d->attributeCount++] = a;
        }
        text = strchr(text, ',');
        if (text != NULL)
            text++;
    }
}

static int ParsePassThrough(const char *text)
{
    int forms = 0;
    const char *names[] = {"sat", "jmicron", "cypress", "sunplus", "iodata", "logitec"};
    for (int i = 0; i < 6; i++)
        if (strstr(text, names[i]) != NULL)
            forms |= 1 << i;
    return forms;
}

/* ------------------------------------------------------------------ disks */

static Disk *CreateDisk(JNIEnv *env, const char *letters)
{
    char text[1024], upper[16];
    Disk *d = calloc(1, sizeof(Disk));
    snprintf(d->letters, sizeof d->letters, "%s", letters);
    for (size_t i = 0; i <= strlen(letters) && i < sizeof upper; i++)
        upper[i] = (char)toupper((unsigned char)letters[i]);

    d->absent = (int)NumberSetting(env, "SCSI_STUB_ABSENT", letters, 0);
    d->sectorSize = (uint32_t)NumberSetting(env, "SCSI_STUB_SECTOR_SIZE", letters, 512);
    d->fd = -1;
    uint64_t defaultSectors = 2097152;
    if (Setting(env, "SCSI_STUB_DISK", letters, text, sizeof text) != NULL) {
        d->fd = open(text, O_RDWR | O_CREAT, 0644);
        off_t size = d->fd >= 0 ? lseek(d->fd, 0, SEEK_END) : 0;
        if (size > 0)
            defaultSectors = (uint64_t)size / d->sectorSize;
    }
    d->sectors = NumberSetting(env, "SCSI_STUB_SECTORS", letters, defaultSectors);
    if (d->fd >= 0) {
        if ((uint64_t)lseek(d->fd, 0, SEEK_END) < d->sectors * d->sectorSize && ftruncate(d->fd, (off_t)(d->sectors * d->sectorSize)) != 0)
            perror("SCSI stub: ftruncate");
    } else {
        d->chunkCount = (d->sectors * d->sectorSize + CHUNK_SIZE - 1) / CHUNK_SIZE;
        d->chunks = calloc(d->chunkCount, sizeof(unsigned char *));
    }
    d->dcoMax = d->maxLba = d->sectors - 1;

    snprintf(text, sizeof text, "STUB DISK SD%s", upper);
    TextSetting(env, "SCSI_STUB_MODEL", letters, d->model, sizeof d->model, text);
    snprintf(text, sizeof text, "STUB%s", upper);
    TextSetting(env, "SCSI_STUB_SERIAL", letters, d->serial, sizeof d->serial, text);
    TextSetting(env, "SCSI_STUB_VENDOR", letters, d->vendor, sizeof d->vendor, "ATA");
    TextSetting(env, "SCSI_STUB_FIRMWARE", letters, d->firmware, sizeof d->firmware, "1.0");
    d->removable = (int)NumberSetting(env, "SCSI_STUB_REMOVABLE", letters, 0);
    d->lba48 = (int)NumberSetting(env, "SCSI_STUB_LBA48", letters, 1);
    d->ssd = (int)NumberSetting(env, "SCSI_STUB_SSD", letters, 0);
    d->smartEnabled = (int)NumberSetting(env, "SCSI_STUB_SMART_ENABLED", letters, 1);
    TextSetting(env, "SCSI_STUB_PASSTHROUGH", letters, text, sizeof text, "sat");
    d->passThrough = ParsePassThrough(text);
    TextSetting(env, "SCSI_STUB_SMART", letters, text, sizeof text,
                "1:100:100:0:6,4:100:100:0:20,5:100:100:0:36,9:99:99:1234:0,12:99:99:57:20,194:64:50:36:0,"
                "197:100:100:0:0,241:100:100:0:0,242:100:100:0:0");
    ParseAttributes(d, text);
    d->badCount = ParseRanges(Setting(env, "SCSI_STUB_BAD_LBAS", letters, text, sizeof text), d->bad);
    d->slowCount = ParseRanges(Setting(env, "SCSI_STUB_TIMEOUT_LBAS", letters, text, sizeof text), d->slow);
    d->started = 1;
    return d;
}

/* the disk of a /dev/sd<letters> path, made on first use; NULL for another path */
static Disk *FindDisk(JNIEnv *env, const char *path)
{
    const char *prefix = "/dev/sd";
    if (strncmp(path, prefix, strlen(prefix)) != 0 || path[strlen(prefix)] == 0)
        return NULL;
    const char *letters = path + strlen(prefix);
    int i;
    for (i = 0; i < MAX_DISKS && Disks[i] != NULL; i++)
        if (strcmp(Disks[i]->letters, letters) == 0)
            return Disks[i];
    if (i == MAX_DISKS)
        return NULL;
    Disks[i] = CreateDisk(env, letters);
    return Disks[i];
}

static Attribute *FindAttribute(Disk *d, int id)
{
    for (int i = 0; i < d->attributeCount; i++)
        if (d->attributes[i].id == id)
            return &d->attributes[i];
    return NULL;
}

static void CountAttribute(Disk *d, int id, uint64_t amount)
{
    Attribute *a = FindAttribute(d, id);
    if (a != NULL)
        a->raw += amount;
}

/* first LBA of [lba, lba+count) inside one of the ranges, or -1 */
static int64_t FindInRanges(const Range *ranges, int rangeCount, uint64_t lba, uint64_t count)
{
    int64_t found = -1;
    for (int i = 0; i < rangeCount; i++) {
        if (count == 0 || ranges[i].last < lba || ranges[i].first > lba + count - 1)
            continue;
        uint64_t first = ranges[i].first > lba ? ranges[i].first : lba;
        if (found < 0 || first < (uint64_t)found)
            found = (int64_t)first;
    }
    return found;
}

static void Transfer(Disk *d, uint64_t lba, uint64_t count, unsigned char *data, int write)
{
    uint64_t offset = lba * d->sectorSize, length = count * d->sectorSize;
    if (d->fd >= 0) {
        ssize_t done = write ? pwrite(d->fd, data, length, (off_t)offset) : pread(d->fd, data, length, (off_t)offset);
        if (done < (ssize_t)length && !write)
            memset(data + (done > 0 ? done : 0), 0, length - (done > 0 ? done : 0));
        return;
    }
    while (length > 0) {
        uint64_t chunk = offset / CHUNK_SIZE, inChunk = offset % CHUNK_SIZE;
        uint64_t part = CHUNK_SIZE - inChunk < length ? CHUNK_SIZE - inChunk : length;
        if (write) {
            if (d->chunks[chunk] == NULL)
                d->chunks[chunk] = calloc(1, CHUNK_SIZE);
            memcpy(d->chunks[chunk] + inChunk, data, part);
        } else if (d->chunks[chunk] == NULL) {
            memset(data, 0, part);
        } else {
            memcpy(data, d->chunks[chunk] + inChunk, part);
        }
        data += part;
        offset += part;
        length -= part;
    }
}

/* ------------------------------------------------------------------ sense data */

static int FixedSense(Disk *d, Reply *r, int key, int asc, int ascq, int64_t information)
{
    memset(r->sense, 0, SENSE_SIZE);
    r->sense[0] = 0x70 | (information >= 0 ? 0x80 : 0);
    r->sense[2] = (unsigned char)key;
    if (information >= 0)
        for (int i = 0; i < 4; i++)
            r->sense[3 + i] = (unsigned char)(information >> (24 - 8 * i));
    r->sense[7] = 10;
    r->sense[12] = (unsigned char)asc;
    r->sense[13] = (unsigned char)ascq;
    r->check = 1;
    return 0;
}

/* descriptor format sense with the ATA Status Return descriptor (SAT) */
static int AtaSense(Disk *d, Reply *r, int key, int ascq, const Ata *out, int status, int error)
{
    memset(r->sense, 0, SENSE_SIZE);
    r->sense[0] = 0x72;
    r->sense[1] = (unsigned char)key;
    r->sense[3] = (unsigned char)ascq;
    r->sense[7] = 14;
    unsigned char *desc = r->sense + 8;
    desc[0] = 0x09;
    desc[1] = 0x0C;
    desc[2] = (unsigned char)(out->ext ? 1 : 0);
    desc[3] = (unsigned char)error;
    desc[4] = (unsigned char)(out->count >> 8);
    desc[5] = (unsigned char)out->count;
    desc[6] = (unsigned char)(out->lba >> 24);
    desc[7] = (unsigned char)out->lba;
    desc[8] = (unsigned char)(out->lba >> 32);
    desc[9] = (unsigned char)(out->lba >> 8);
    desc[10] = (unsigned char)(out->lba >> 40);
    desc[11] = (unsigned char)(out->lba >> 16);
    desc[12] = (unsigned char)out->device;
    desc[13] = (unsigned char)status;
    r->check = 1;
    return 0;
}

/* ------------------------------------------------------------------ ATA data pages */

static void PutWord(unsigned char *page, int word, unsigned value)
{
    page[2 * word] = (unsigned char)value;
    page[2 * word + 1] = (unsigned char)(value >> 8);
}

static void PutString(unsigned char *page, int word, int words, const char *text)
{
    size_t length = strlen(text);
    for (int i = 0; i < 2 * words; i++)
        page[2 * word + (i ^ 1)] = (unsigned char)(i < (int)length ? text[i] : ' ');
}

static void PutChecksum(unsigned char *page)
{
    unsigned char sum = 0;
    page[510] = 0xA5;
    for (int i = 0; i < 511; i++)
        sum += page[i];
    page[511] = (unsigned char)-sum;
}

static void SmartChecksum(unsigned char *page)
{
    unsigned char sum = 0;
    for (int i = 0; i < 511; i++)
        sum += page[i];
    page[511] = (unsigned char)-sum;
}

static void IdentifyPage(Disk *d, unsigned char *page)
{
    uint64_t visible = d->maxLba + 1;
    memset(page, 0, 512);
    PutWord(page, 0, 0x0040);
    PutWord(page, 1, 16383);
    PutWord(page, 3, 16);
    PutWord(page, 6, 63);
    PutString(page, 10, 10, d->serial);
    PutString(page, 23, 4, d->firmware);
    PutString(page, 27, 20, d->model);
    PutWord(page, 47, 0x8010);
    PutWord(page, 49, 0x0300);
    PutWord(page, 53, 0x0006);
    PutWord(page, 60, (unsigned)(visible > 0x0FFFFFFF ? 0x0FFFFFFF : visible));
    PutWord(page, 61, (unsigned)((visible > 0x0FFFFFFF ? 0x0FFFFFFF : visible) >> 16));
    PutWord(page, 80, 0x01F0);
    PutWord(page, 82, 0x0401);                                       /* SMART, HPA */
    PutWord(page, 83, 0x4800 | (d->lba48 ? 0x0400 : 0));            /* DCO, 48-bit */
    PutWord(page, 84, 0x4000);
    PutWord(page, 85, 0x0400 | (d->smartEnabled ? 1 : 0));
    PutWord(page, 86, 0x0800 | (d->lba48 ? 0x0400 : 0));
    PutWord(page, 87, 0x4000);
    PutWord(page, 88, 0x007F);
    if (d->lba48)
        for (int i = 0; i < 4; i++)
            PutWord(page, 100 + i, (unsigned)(visible >> (16 * i)));
    if (d->sectorSize != 512) {
        PutWord(page, 106, 0x5000);
        PutWord(page, 117, (d->sectorSize / 2) & 0xFFFF);
        PutWord(page, 118, (d->sectorSize / 2) >> 16);
    }
    PutWord(page, 217, d->ssd ? 1 : 7200);
    PutChecksum(page);
}

static void DcoPage(Disk *d, unsigned char *page)
{
    memset(page, 0, 512);
    PutWord(page, 0, 0x0002);
    PutWord(page, 1, 0x0007);
    PutWord(page, 2, 0x007F);
    for (int i = 0; i < 4; i++)
        PutWord(page, 3 + i, (unsigned)(d->dcoMax >> (16 * i)));
    PutWord(page, 7, 0x01FF);
    PutChecksum(page);
}

static void SmartDataPage(Disk *d, unsigned char *page)
{
    memset(page, 0, 512);
    PutWord(page, 0, 0x0010);
    for (int i = 0; i < d->attributeCount; i++) {
        unsigned char *entry = page + 2 + 12 * i;
        entry[0] = (unsigned char)d->attributes[i].id;
        entry[1] = 0x0F;
        entry[3] = (unsigned char)d->attributes[i].value;
        entry[4] = (unsigned char)d->attributes[i].worst;
        for (int j = 0; j < 6; j++)
            entry[5 + j] = (unsigned char)(d->attributes[i].raw >> (8 * j));
    }
    page[362] = 0x82;
    page[367] = 0x7B;
    PutWord(page, 184, 0x0003);
    page[370] = 0x01;
    SmartChecksum(page);
}

static void SmartThresholdPage(Disk *d, unsigned char *page)
{
    memset(page, 0, 512);
    PutWord(page, 0, 0x0010);
    for (int i = 0; i < d->attributeCount; i++) {
        page[2 + 12 * i] = (unsigned char)d->attributes[i].id;
        page[3 + 12 * i] = (unsigned char)d->attributes[i].threshold;
    }
    SmartChecksum(page);
}

static int SmartThresholdExceeded(Disk *d)
{
    for (int i = 0; i < d->attributeCount; i++)
        if (d->attributes[i].threshold > 0 && d->attributes[i].value <= d->attributes[i].threshold)
            return 1;
    return 0;
}

/* ------------------------------------------------------------------ ATA commands */

/*
 * Carries out an ATA command; in = taskfile, data/size = the transfer the CDB announced.
 * Returns the ATA error register (0 = success); out holds the output taskfile.
 */
static int ExecuteAta(Disk *d, int readOnly, const Ata *in, Ata *out, int dir, unsigned char *data, int size)
{
    uint64_t native = d->dcoMax;
    *out = *in;
    out->count = 0;
    switch (in->command) {
    case 0xEC: /* IDENTIFY DEVICE */
        if (dir != SG_DXFER_FROM_DEV || size < 512)
            return ATA_ABRT;
        IdentifyPage(d, data);
        return 0;
    case 0xB0: /* SMART */
        if (((in->lba >> 8) & 0xFFFF) != 0xC24F)
            return ATA_ABRT;
        switch (in->features) {
        case 0xD0:
        case 0xD1:
            if (!d->smartEnabled || dir != SG_DXFER_FROM_DEV || size < 512)
                return ATA_ABRT;
            if (in->features == 0xD0)
                SmartDataPage(d, data);
            else
                SmartThresholdPage(d, data);
            return 0;
        case 0xD8:
        case 0xD9:
            d->smartEnabled = in->features == 0xD8;
            return 0;
        case 0xDA:
            if (!d->smartEnabled)
                return ATA_ABRT;
            out->lba = (in->lba & 0xFF) | (SmartThresholdExceeded(d) ? 0x2CF400 : 0xC24F00);
            return 0;
        }
        return ATA_ABRT;
    case 0xB1: /* DEVICE CONFIGURATION */
        switch (in->features) {
        case 0xC0: /* RESTORE */
            if (d->maxLba != d->dcoMax)
                return ATA_ABRT;
            d->dcoMax = d->maxLba = d->sectors - 1;
            return 0;
        case 0xC2: /* IDENTIFY */
            if (dir != SG_DXFER_FROM_DEV || size < 512)
                return ATA_ABRT;
            DcoPage(d, data);
            return 0;
        case 0xC3: { /* SET */
            unsigned char sum = 0;
            if (dir != SG_DXFER_TO_DEV || size < 512 || readOnly || data[510] != 0xA5)
                return ATA_ABRT;
            for (int i = 0; i < 512; i++)
                sum += data[i];
            uint64_t max = 0;
            for (int i = 0; i < 8; i++)
                max |= (uint64_t)data[6 + i] << (8 * i);
            if (sum != 0 || max > d->dcoMax || d->maxLba != d->dcoMax)
                return ATA_ABRT;
            d->dcoMax = d->maxLba = max;
            return 0;
        }
        }
        return ATA_ABRT;
    case 0xF8: /* READ NATIVE MAX ADDRESS */
        out->lba = native > 0x0FFFFFFF ? 0x0FFFFFFF : native;
        out->device = (in->device & 0xF0) | (int)((out->lba >> 24) & 0x0F);
        return 0;
    case 0x27: /* READ NATIVE MAX ADDRESS EXT */
        if (!d->lba48)
            return ATA_ABRT;
        out->lba = native;
        return 0;
    case 0xF9: /* SET MAX ADDRESS */
    case 0x37: /* SET MAX ADDRESS EXT */
        if ((in->command == 0x37 && !d->lba48) || readOnly)
            return ATA_ABRT;
        if (in->lba > native)
            return ATA_IDNF;
        d->maxLba = in->lba;
        return 0;
    case 0x40: /* READ VERIFY SECTORS */
    case 0x42: { /* READ VERIFY SECTORS EXT */
        uint64_t count = in->count ? (uint64_t)in->count : (in->command == 0x42 ? 65536 : 256);
        if (in->command == 0x42 && !d->lba48)
            return ATA_ABRT;
        if (in->lba + count - 1 > d->maxLba)
            return ATA_IDNF;
        int64_t bad = FindInRanges(d->bad, d->badCount, in->lba, count);
        if (bad >= 0) {
            out->lba = (uint64_t)bad;
            return ATA_UNC;
        }
        return 0;
    }
    }
    return ATA_ABRT;
}

/* taskfile from an ATA PASS-THROUGH CDB; returns the form, 0 if the CDB is none */
static int ParsePassThroughCdb(const unsigned char *c, int length, Ata *a)
{
    memset(a, 0, sizeof *a);
    if (c[0] == 0x85 && length >= 16) {
        a->ext = c[1] & 1;
        a->features = c[4] | (a->ext ? c[3] << 8 : 0);
        a->count = c[6] | (a->ext ? c[5] << 8 : 0);
        a->lba = (uint64_t)c[8] | (uint64_t)c[10] << 8 | (uint64_t)c[12] << 16;
        if (a->ext)
            a->lba |= (uint64_t)c[7] << 24 | (uint64_t)c[9] << 32 | (uint64_t)c[11] << 40;
        else
            a->lba |= (uint64_t)(c[13] & 0x0F) << 24;
        a->device = c[13];
        a->command = c[14];
        return PT_SAT;
    }
    /* registers at: features, count, lba low, lba mid, lba high, device, command */
    int at;
    int form;
    if (c[0] == 0xA1 && length >= 12) {
        at = 3;
        form = PT_SAT;
    } else if (c[0] == 0xDF && c[1] == 0x10 && length >= 12) {
        at = 5;
        form = PT_JMICRON;
    } else if (c[0] == 0x24 && c[1] == 0x24 && length >= 16) {
        at = 6;
        form = PT_CYPRESS;
    } else if (c[0] == 0xF8 && c[2] == 0x22 && length >= 12) {
        at = 5;
        form = PT_SUNPLUS;
    } else if (c[0] == 0xE3 && length >= 12) {
        at = 2;
        form = PT_IODATA;
    } else if (c[0] == 0xE0 && length >= 10) {
        at = 2;
        form = PT_LOGITEC;
    } else {
        return 0;
    }
    a->features = c[at];
    a->count = c[at + 1];
    a->lba = (uint64_t)c[at + 2] | (uint64_t)c[at + 3] << 8 | (uint64_t)c[at + 4] << 16 | (uint64_t)(c[at + 5] & 0x0F) << 24;
    a->device = c[at + 5];
    a->command = c[at + 6];
    return form;
}

static int PassThrough(Disk *d, int readOnly, const unsigned char *cdb, int length, int form, Ata *in, int dir,
                        unsigned char *data, int size, Reply *r)
{
    Ata out;
    if (!(d->passThrough & form)) {
        FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x20, 0x00, -1); /* invalid command operation code */
        return 0;
    }
    /* SAT protocol: 0 hard reset, 1 SRST */
    if (form == PT_SAT && ((cdb[1] >> 1) & 0x0F) <= 1)
        return 0;
    int error = ExecuteAta(d, readOnly, in, &out, dir, data, size);
    int status = ATA_DRDY_DSC | (error ? ATA_ERR : 0);
    int checkCondition = form == PT_SAT && (cdb[2] & 0x20);
    if (form == PT_SAT && error)
        AtaSense(d, r, SK_ABORTED_COMMAND, 0x00, &out, status, error);
    else if (checkCondition)
        AtaSense(d, r, SK_RECOVERED, 0x1D, &out, status, error); /* ATA pass through information available */
    else if (error)
        FixedSense(d, r, SK_ABORTED_COMMAND, 0x00, 0x00, -1);
    return 0;
}

/* ------------------------------------------------------------------ SCSI commands */

static uint64_t BigEndian(const unsigned char *bytes, int count)
{
    uint64_t value = 0;
    for (int i = 0; i < count; i++)
        value = value << 8 | bytes[i];
    return value;
}

static void PutBigEndian(unsigned char *bytes, int count, uint64_t value)
{
    for (int i = count - 1; i >= 0; i--, value >>= 8)
        bytes[i] = (unsigned char)value;
}

static int CopyIn(unsigned char *data, int size, const unsigned char *response, int length, int allocation)
{
    int n = length < allocation ? length : allocation;
    if (n > size)
        n = size;
    if (n > 0)
        memcpy(data, response, (size_t)n);
    return 0;
}

static int ReadWriteVerify(Disk *d, int readOnly, const unsigned char *c, int length, int dir, unsigned char *data,
                            int size, int timeout, Reply *r)
{
    int op = c[0];
    int sixteen = op == 0x88 || op == 0x8A || op == 0x8F;
    uint64_t lba = sixteen ? BigEndian(c + 2, 8) : BigEndian(c + 2, 4);
    uint64_t count = sixteen ? BigEndian(c + 10, 4) : BigEndian(c + 7, 2);
    int write = op == 0x2A || op == 0x8A;
    int verify = op == 0x2F || op == 0x8F;
    uint64_t bytes = count * d->sectorSize;
    (void)length;

    if (!d->started)
        return FixedSense(d, r, SK_NOT_READY, 0x04, 0x02, -1);
    if (verify && (c[1] & 0x06))
        return FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x24, 0x00, -1);
    if (count > 0 && lba + count - 1 > d->maxLba)
        return FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x21, 0x00, -1); /* LBA out of range */
    if (!verify && (dir != (write ? SG_DXFER_TO_DEV : SG_DXFER_FROM_DEV) || (uint64_t)size < bytes))
        return FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x24, 0x00, -1);
    if (write && readOnly)
        return FixedSense(d, r, SK_DATA_PROTECT, 0x27, 0x00, -1);
    if (FindInRanges(d->slow, d->slowCount, lba, count) >= 0) {
        r->timedOut = 1;
        return 0;
    }
    int64_t bad = FindInRanges(d->bad, d->badCount, lba, count);
    uint64_t good = bad >= 0 ? (uint64_t)bad - lba : count;
    if (!verify && good > 0)
        Transfer(d, lba, good, data, write);
    CountAttribute(d, write ? 241 : 242, verify ? 0 : good);
    if (bad >= 0)
        FixedSense(d, r, SK_MEDIUM_ERROR, write ? 0x0C : 0x11, write ? 0x02 : 0x00, bad); /* write / unrecovered read error */
    (void)timeout;
    return 0;
}

static int Execute(Disk *d, int readOnly, const unsigned char *c, int length, int dir, unsigned char *data, int size,
                    int timeout, Reply *r)
{
    unsigned char response[256];
    Ata ata;
    memset(r, 0, sizeof *r);
    memset(response, 0, sizeof response);
    if (length < 6)
        return FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x20, 0x00, -1);

    int form = ParsePassThroughCdb(c, length, &ata);
    if (form)
        return PassThrough(d, readOnly, c, length, form, &ata, dir, data, size, r);

    switch (c[0]) {
    case 0x00: /* TEST UNIT READY */
        if (!d->started)
            FixedSense(d, r, SK_NOT_READY, 0x04, 0x02, -1);
        return 0;
    case 0x12: { /* INQUIRY */
        int allocation = (int)BigEndian(c + 3, 2);
        if (!(c[1] & 1)) {
            if (c[2] != 0)
                return FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x24, 0x00, -1);
            size_t product = strlen(d->model) > 16 ? 16 : strlen(d->model);
            response[1] = d->removable ? 0x80 : 0;
            response[2] = 0x06;
            response[3] = 0x02;
            response[4] = 31;
            memset(response + 8, ' ', 28);
            memcpy(response + 8, d->vendor, strlen(d->vendor));
            memcpy(response + 16, d->model, product);
            memcpy(response + 32, d->firmware, strlen(d->firmware) > 4 ? 4 : strlen(d->firmware));
            return CopyIn(data, size, response, 36, allocation);
        }
        if (c[2] == 0x80) {
            response[1] = 0x80;
            response[3] = (unsigned char)strlen(d->serial);
            memcpy(response + 4, d->serial, strlen(d->serial));
            return CopyIn(data, size, response, 4 + (int)strlen(d->serial), allocation);
        }
        return FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x24, 0x00, -1);
    }
    case 0x1B: /* START STOP UNIT */
        if (!d->started && (c[4] & 1))
            CountAttribute(d, 4, 1);
        d->started = c[4] & 1;
        return 0;
    case 0x25: /* READ CAPACITY(10) */
        if (!d->started)
            return FixedSense(d, r, SK_NOT_READY, 0x04, 0x02, -1);
        PutBigEndian(response, 4, d->maxLba > 0xFFFFFFFEULL ? 0xFFFFFFFFULL : d->maxLba);
        PutBigEndian(response + 4, 4, d->sectorSize);
        return CopyIn(data, size, response, 8, 8);
    case 0x9E: /* SERVICE ACTION IN(16) */
        if ((c[1] & 0x1F) != 0x10)
            return FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x24, 0x00, -1);
        if (!d->started)
            return FixedSense(d, r, SK_NOT_READY, 0x04, 0x02, -1);
        PutBigEndian(response, 8, d->maxLba);
        PutBigEndian(response + 8, 4, d->sectorSize);
        return CopyIn(data, size, response, 32, (int)BigEndian(c + 10, 4));
    case 0x28: case 0x88: case 0x2A: case 0x8A: case 0x2F: case 0x8F:
        return ReadWriteVerify(d, readOnly, c, length, dir, data, size, timeout, r);
    }
    FixedSense(d, r, SK_ILLEGAL_REQUEST, 0x20, 0x00, -1); /* invalid command operation code */
    return 0;
}

static int StatusCode(const Reply *r)
{
    if (r->timedOut)
        return STATUS_TIMEOUT;
    if (!r->check)
        return STATUS_OK;
    int key = (r->sense[0] & 0x7F) >= 0x72 ? r->sense[1] & 0x0F : r->sense[2] & 0x0F;
    int asc = (r->sense[0] & 0x7F) >= 0x72 ? r->sense[2] : r->sense[12];
    switch (key) {
    case SK_NO_SENSE:
    case SK_RECOVERED:
        return STATUS_OK;
    case SK_NOT_READY:
        return STATUS_NOT_READY;
    case SK_MEDIUM_ERROR:
    case 0x4: /* HARDWARE ERROR */
        return STATUS_MEDIUM_HARD;
    case SK_ILLEGAL_REQUEST:
        return asc == 0x20 ? STATUS_INVALID_OP : STATUS_ILLEGAL_REQ;
    case 0x6:
        return STATUS_UNIT_ATTENTION;
    case SK_ABORTED_COMMAND:
        return STATUS_ABORTED;
    }
    return STATUS_OTHER_ERROR;
}

static void SleepMs(int ms)
{
    struct timespec t = {ms / 1000, (long)(ms % 1000) * 1000000L};
    while (nanosleep(&t, &t) != 0 && errno == EINTR)
        ;
}

/* runs a command on an open handle; returns 0, or -1 for a bad handle or buffer (an ioctl error) */
static int Run(JNIEnv *env, jint deviceId, jbyteArray cdb, jint cdbLength, jint dir, jobject buffer, jint size,
               jint offset, jint timeout, Reply *r)
{
    unsigned char command[16];
    unsigned char *data = NULL;
    int index = deviceId - HANDLE_BASE;
    if (index < 0 || index >= MAX_HANDLES || Handles[index].disk == NULL || cdbLength < 1 || cdbLength > 16)
        return -1;
    (*env)->GetByteArrayRegion(env, cdb, 0, cdbLength, (jbyte *)command);
    if (buffer != NULL) {
        data = (*env)->GetDirectBufferAddress(env, buffer);
        jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
        if ((data == NULL && size > 0) || offset < 0 || (jlong)offset + size > capacity)
            return -1;
        if (data != NULL)
            data += offset;
    } else if (size > 0) {
        return -1;
    }
    pthread_mutex_lock(&Lock);
    Execute(Handles[index].disk, Handles[index].readOnly, command, cdbLength, dir, data, data ? size : 0, timeout, r);
    pthread_mutex_unlock(&Lock);
    /* a hung command ends when its timeout expires */
    if (r->timedOut)
        SleepMs(timeout + 1);
    return 0;
}

/* ------------------------------------------------------------------ JNI */

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_OpenDevice(JNIEnv *env, jclass cls, jstring path, jboolean readOnly)
{
    (void)cls;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    int result = -1;
    pthread_mutex_lock(&Lock);
    Disk *d = FindDisk(env, text);
    for (int i = 0; d != NULL && !d->absent && i < MAX_HANDLES; i++) {
        if (Handles[i].disk == NULL) {
            Handles[i].disk = d;
            Handles[i].readOnly = readOnly;
            result = i + HANDLE_BASE;
            break;
        }
    }
    pthread_mutex_unlock(&Lock);
    (*env)->ReleaseStringUTFChars(env, path, text);
    return result;
}

JNIEXPORT void JNICALL Java_DalmeTix_SCSI_Native_CloseDevice(JNIEnv *env, jclass cls, jint deviceId)
{
    (void)env;
    (void)cls;
    int index = deviceId - HANDLE_BASE;
    pthread_mutex_lock(&Lock);
    if (index >= 0 && index < MAX_HANDLES)
        Handles[index].disk = NULL;
    pthread_mutex_unlock(&Lock);
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommand(JNIEnv *env, jclass cls, jint deviceId, jbyteArray cdb,
                                                                jint cdbLength, jint dataTransferFlag, jobject dataBuffer,
                                                                jint dataBufferSize, jint offset, jint timeout)
{
    (void)cls;
    Reply r;
    if (Run(env, deviceId, cdb, cdbLength, dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout, &r) != 0)
        return STATUS_IOCTL_ERROR;
    return StatusCode(&r);
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommandWithSense(JNIEnv *env, jclass cls, jint deviceId,
                                                                               jbyteArray cdb, jint cdbLength,
                                                                               jint dataTransferFlag, jobject dataBuffer,
                                                                               jint dataBufferSize, jint offset, jint timeout)
{
    (void)cls;
    Reply r;
    unsigned char result[1 + SENSE_SIZE];
    memset(result, 0, sizeof result);
    if (Run(env, deviceId, cdb, cdbLength, dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout, &r) != 0) {
        result[0] = 0xFF;
    } else {
        int code = StatusCode(&r);
        result[0] = (unsigned char)(code != STATUS_OK ? 1 : 0);
        if (r.check)
            memcpy(result + 1, r.sense, SENSE_SIZE);
    }
    jbyteArray array = (*env)->NewByteArray(env, sizeof result);
    (*env)->SetByteArrayRegion(env, array, 0, sizeof result, (jbyte *)result);
    return array;
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_TestUnitReady(JNIEnv *env, jclass cls, jstring path)
{
    (void)cls;
    unsigned char cdb[6] = {0};
    Reply r;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    int result = STATUS_IOCTL_ERROR;
    pthread_mutex_lock(&Lock);
    Disk *d = FindDisk(env, text);
    if (d != NULL && !d->absent) {
        Execute(d, 1, cdb, sizeof cdb, SG_DXFER_NONE, NULL, 0, 0, &r);
        result = StatusCode(&r);
    }
    pthread_mutex_unlock(&Lock);
    (*env)->ReleaseStringUTFChars(env, path, text);
    return result;
}
