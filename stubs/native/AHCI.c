/*
 * A plain stand-in of libAHCI (the JNI library behind DalmeTix.AHCI.Native) for a machine without the DQ77KB's
 * Intel AHCI controller and its disks.
 *
 * It keeps, per port, the port registers, the received-FIS area, two 2 MiB "DMA" buffers and one SATA disk
 * (in memory, or in a file a setting names), and carries out on that disk the H2D register FISes that
 * DalmeTix.AHCI.AHCIChannel sends: IDENTIFY DEVICE, READ/WRITE (PIO, DMA, EXT), READ VERIFY, READ/WRITE LONG,
 * READ NATIVE MAX (EXT), SET MAX (EXT) with its HPA state, DCO IDENTIFY/SET/RESTORE with its DCO state, SMART
 * (READ DATA, READ THRESHOLDS, ENABLE/DISABLE, READ LOG / WRITE LOG for SCT temperature history). Any other
 * command ends with ERR/ABRT. Every answer comes from that state.
 *
 * Protocol between AHCIChannel and the library (what AHCIChannel expects of the real library too):
 *  - CreatePortBuffers(): 2 direct DMA buffers of 2 MiB per port, port-major (index 2 * port + k); besides them
 *    each port has the library's own data area.
 *  - ReceiveFisWithData(port, buffer): the next command moves its data to / from buffer (a port buffer or a slice
 *    of one, from its start). ReceiveFis(port): the next command moves its data to / from the library's own area.
 *  - ExecuteFis(port, fisLength, fis, flags, timeout, dataLength): fis[0, fisLength) is the H2D register FIS; a
 *    data-out command through the library's own area carries its data in fis[fisLength, fisLength + dataLength).
 *    flags 0x40 = write (the W bit of the command header); dataLength = PRD byte count. Returns 0 done,
 *    1 timeout, 2 task file error (status ERR), 3 aborted (AbortCurrentOperation), -1 port not ready (not
 *    mapped, engine stopped, no device, bad FIS). The stand-in's commands end at once: it gives no timeouts.
 *  - ReceivedData(port, buffer, offset, size) copies what the last command received into the library's own
 *    area into buffer at offset; LastTransferredByteCount(port) is the PRD byte count of the last command.
 *  - UpdatePortState(port, state) copies the port registers (0x80 bytes at their AHCI offsets, little-endian:
 *    PxIS 0x10, PxIE 0x14, PxCMD 0x18, PxTFD 0x20, PxSIG 0x24, PxSSTS 0x28, PxSERR 0x30, PxCI 0x38) and after
 *    them the received-FIS area (0x100 bytes: PIO setup FIS at 0x20, D2H register FIS at 0x40).
 *
 * Settings (read at MapController time; <n> = physical port 0..3; a Java system property of the same name
 * wins over the environment variable):
 *  AHCI_STUB_ATTACHED<n>     0 = no disk on the port (default 1)
 *  AHCI_STUB_DISK<n>         file that holds the disk (default: in memory, zeros)
 *  AHCI_STUB_SECTORS<n>      size in logical sectors (default: the file's size, else 512 MiB)
 *  AHCI_STUB_LOGICAL<n>      logical sector size, 512 or 4096 (default 512)
 *  AHCI_STUB_MODEL<n>, AHCI_STUB_SERIAL<n>, AHCI_STUB_FIRMWARE<n>   IDENTIFY strings
 *  AHCI_STUB_LBA48<n>        0 = 28-bit commands only (default 1)
 *  AHCI_STUB_MAX<n>          highest accessible LBA at start, i.e. an HPA already set (default: native max)
 *  AHCI_STUB_ROTATION<n>     IDENTIFY word 217, 1 = SSD (default 7200)
 *  AHCI_STUB_BAD<n>          unreadable LBAs: first-last[,first-last...]
 *  AHCI_STUB_SMART<n>        on | off | none (default on)
 *  AHCI_STUB_SCT<n>          0 = no SCT (default 1)
 *  AHCI_STUB_SMART_ATTRS<n>  id:value:worst:raw:threshold[:flags],... (default attributes 1, 5, 9, 12, 194, 197)
 *  AHCI_STUB_TEMP_HISTORY<n> temperatures oldest first: t,t,... (default 8 entries)
 *  AHCI_STUB_TEMP_INTERVAL<n> minutes between history entries (default 1)
 *  AHCI_STUB_TEMP_LIMITS<n>  max operating, over limit, min operating, under limit (default 60,70,0,-5)
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define PORT_COUNT 4
#define BUFFERS_PER_PORT 2
#define PORT_BUFFER_SIZE 2097152
#define CHUNK_SIZE (1 << 20)
#define REGS_SIZE 0x80
#define RFIS_SIZE 256
#define MAX_ATTRS 30
#define MAX_TEMPS 478
#define ECC_SIZE 4

/* port registers */
#define PxIS 0x10
#define PxIE 0x14
#define PxCMD 0x18
#define PxTFD 0x20
#define PxSIG 0x24
#define PxSSTS 0x28
#define PxSERR 0x30
#define PxCI 0x38

#define CMD_ST 0x0001
#define CMD_FRE 0x0010
#define CMD_FR 0x4000
#define CMD_CR 0x8000
#define IS_DHRS 0x00000001
#define IS_PSS 0x00000002
#define IS_OFS 0x01000000
#define IS_TFES 0x40000000
#define SSTS_PRESENT 0x123
#define SIG_ATA 0x00000101

/* ATA status / error */
#define ST_READY 0x50
#define ST_ERR 0x01
#define ER_ABRT 0x04
#define ER_IDNF 0x10
#define ER_UNC 0x40

#define FLAG_WRITE 0x40

struct range { uint64_t first, last; };

struct attribute {
    uint8_t id, value, worst, threshold;
    uint16_t flags;
    uint64_t raw;
};

struct disk {
    int attached;
    char model[41], serial[21], firmware[9];
    uint32_t logical;
    uint64_t sectors;        /* factory capacity, logical sectors */
    uint64_t native_max;     /* highest LBA: factory or reduced by DCO SET */
    uint64_t max_lba;        /* highest accessible LBA: below native_max while an HPA is set */
    int max_volatile;        /* SET MAX with VV = 0: undone by a hardware reset */
    int after_native_max;    /* the last command was READ NATIVE MAX (EXT): SET MAX is allowed */
    int factory_lba48, lba48;
    int factory_smart, smart, smart_enabled;
    int hpa;                 /* HPA feature set present (DCO word 7 bit 7) */
    int dco_set;
    int sct;
    int sct_table;           /* SCT data table asked for by the last SCT command, read from log 0xE1 */
    int rotation;
    struct attribute attrs[MAX_ATTRS];
    int attr_count;
    int8_t temps[MAX_TEMPS];
    int temp_count, temp_interval;
    int8_t limits[4];
    struct range *bad;
    int bad_count;
    int fd;
    uint8_t **chunks;
    uint64_t chunk_count;
};

struct port {
    uint8_t regs[REGS_SIZE];
    uint8_t rfis[RFIS_SIZE];
    uint8_t *buffers[BUFFERS_PER_PORT];
    uint8_t *own;            /* the library's own data area */
    uint8_t *prd;            /* where the next command's data goes: own or a port buffer */
    uint32_t prd_size;
    uint32_t transferred;
    uint32_t received;       /* bytes the last command received into own */
    int aborted;
    struct disk disk;
};

static struct {
    int mapped;
    struct port ports[PORT_COUNT];
} hba;

/* ---------------------------------------------------------------- helpers */

static uint32_t get32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static void put16(uint8_t *p, uint16_t v) { p[0] = v; p[1] = v >> 8; }
static void put32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static void reg_set(struct port *p, int offset, uint32_t v) { put32(p->regs + offset, v); }
static uint32_t reg(struct port *p, int offset) { return get32(p->regs + offset); }

static struct port *port_at(jint port)
{
    if (!hba.mapped || port < 0 || port >= PORT_COUNT)
        return NULL;
    return &hba.ports[port];
}

/* A setting: the Java system property NAME<n>, else the environment variable NAME<n>. */
static int setting(JNIEnv *env, const char *name, int port, char *out, size_t size)
{
    char key[64];
    if (port >= 0)
        snprintf(key, sizeof key, "%s%d", name, port);
    else
        snprintf(key, sizeof key, "%s", name);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = system ? (*env)->GetStaticMethodID(env, system, "getProperty",
                                                                "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (get_property) {
        jstring name_string = (*env)->NewStringUTF(env, key);
        jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get_property, name_string);
        (*env)->DeleteLocalRef(env, name_string);
        (*env)->DeleteLocalRef(env, system);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        else if (value) {
            const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
            snprintf(out, size, "%s", chars);
            (*env)->ReleaseStringUTFChars(env, value, chars);
            (*env)->DeleteLocalRef(env, value);
            return 1;
        }
    }
    const char *value = getenv(key);
    if (!value)
        return 0;
    snprintf(out, size, "%s", value);
    return 1;
}

static long long setting_number(JNIEnv *env, const char *name, int port, long long fallback)
{
    char text[64];
    return setting(env, name, port, text, sizeof text) ? strtoll(text, NULL, 0) : fallback;
}

/* ---------------------------------------------------------------- disk storage */

static int disk_io(struct disk *d, uint64_t lba, uint64_t count, uint8_t *data, int write)
{
    uint64_t offset = lba * d->logical, length = count * d->logical;
    if (d->fd >= 0) {
        ssize_t done = write ? pwrite(d->fd, data, length, offset) : pread(d->fd, data, length, offset);
        if (done < 0)
            return -1;
        if (!write && (uint64_t) done < length)
            memset(data + done, 0, length - done);
        return 0;
    }
    while (length > 0) {
        uint64_t index = offset / CHUNK_SIZE, within = offset % CHUNK_SIZE;
        uint64_t part = CHUNK_SIZE - within < length ? CHUNK_SIZE - within : length;
        if (write) {
            if (!d->chunks[index] && !(d->chunks[index] = calloc(1, CHUNK_SIZE)))
                return -1;
            memcpy(d->chunks[index] + within, data, part);
        } else if (d->chunks[index])
            memcpy(data, d->chunks[index] + within, part);
        else
            memset(data, 0, part);
        data += part;
        offset += part;
        length -= part;
    }
    return 0;
}

static void disk_free(struct disk *d)
{
    if (d->fd >= 0)
        close(d->fd);
    if (d->chunks) {
        for (uint64_t i = 0; i < d->chunk_count; i++)
            free(d->chunks[i]);
        free(d->chunks);
    }
    free(d->bad);
    memset(d, 0, sizeof *d);
    d->fd = -1;
}

static int is_bad(struct disk *d, uint64_t lba, uint64_t count, uint64_t *first_bad)
{
    int found = 0;
    for (int i = 0; i < d->bad_count; i++) {
        struct range r = d->bad[i];
        if (r.first <= lba + count - 1 && r.last >= lba) {
            uint64_t first = r.first > lba ? r.first : lba;
            if (!found || first < *first_bad)
                *first_bad = first;
            found = 1;
        }
    }
    return found;
}

static void add_bad(struct disk *d, uint64_t lba)
{
    uint64_t first;
    if (is_bad(d, lba, 1, &first))
        return;
    d->bad = realloc(d->bad, (d->bad_count + 1) * sizeof *d->bad);
    d->bad[d->bad_count].first = d->bad[d->bad_count].last = lba;
    d->bad_count++;
}

static void parse_attributes(struct disk *d, const char *text)
{
    d->attr_count = 0;
    while (*text && d->attr_count < MAX_ATTRS) {
        unsigned id, value, worst, threshold, flags;
        unsigned long long raw;
        int fields = sscanf(text, "%u:%u:%u:%llu:%u:%i", &id, &value, &worst, &raw, &threshold, &flags);
        if (fields >= 5) {
            struct attribute *a = &d->attrs[d->attr_count++];
            a->id = id;
            a->value = value;
            a->worst = worst;
            a->raw = raw;
            a->threshold = threshold;
            a->flags = fields == 6 ? flags : (threshold > 0 ? 0x0033 : 0x0032);
        }
        const char *next = strchr(text, ',');
        if (!next)
            break;
        text = next + 1;
    }
}

static void parse_numbers(const char *text, int8_t *out, int max, int *count)
{
    *count = 0;
    while (*text && *count < max) {
        out[(*count)++] = (int8_t) strtol(text, NULL, 0);
        const char *next = strchr(text, ',');
        if (!next)
            break;
        text = next + 1;
    }
}

static void disk_init(JNIEnv *env, struct disk *d, int port)
{
    char text[4096];
    memset(d, 0, sizeof *d);
    d->fd = -1;
    d->attached = setting_number(env, "AHCI_STUB_ATTACHED", port, 1) != 0;
    if (!d->attached)
        return;
    d->logical = setting_number(env, "AHCI_STUB_LOGICAL", port, 512) == 4096 ? 4096 : 512;
    d->sectors = setting_number(env, "AHCI_STUB_SECTORS", port, 0);
    if (setting(env, "AHCI_STUB_DISK", port, text, sizeof text)) {
        d->fd = open(text, O_RDWR | O_CREAT, 0644);
        struct stat st;
        if (d->fd >= 0 && d->sectors == 0 && fstat(d->fd, &st) == 0)
            d->sectors = st.st_size / d->logical;
    }
    if (d->sectors == 0)
        d->sectors = 536870912ULL / d->logical;
    if (d->fd >= 0 && ftruncate(d->fd, d->sectors * d->logical) != 0 && errno != EINVAL)
        perror("AHCI stand-in: disk file size");
    if (d->fd < 0) {
        d->chunk_count = (d->sectors * d->logical + CHUNK_SIZE - 1) / CHUNK_SIZE;
        d->chunks = calloc(d->chunk_count, sizeof *d->chunks);
    }
    snprintf(d->model, sizeof d->model, "%s", "AHCI STAND-IN DISK");
    snprintf(d->serial, sizeof d->serial, "STANDIN%04d", port);
    snprintf(d->firmware, sizeof d->firmware, "%s", "1.0");
    setting(env, "AHCI_STUB_MODEL", port, d->model, sizeof d->model);
    setting(env, "AHCI_STUB_SERIAL", port, d->serial, sizeof d->serial);
    setting(env, "AHCI_STUB_FIRMWARE", port, d->firmware, sizeof d->firmware);
    d->factory_lba48 = d->lba48 = setting_number(env, "AHCI_STUB_LBA48", port, 1) != 0;
    d->native_max = d->sectors - 1;
    d->max_lba = setting_number(env, "AHCI_STUB_MAX", port, d->native_max);
    if (d->max_lba > d->native_max)
        d->max_lba = d->native_max;
    d->hpa = 1;
    d->rotation = setting_number(env, "AHCI_STUB_ROTATION", port, 7200);
    if (setting(env, "AHCI_STUB_BAD", port, text, sizeof text)) {
        for (char *p = text; *p;) {
            unsigned long long first, last;
            int fields = sscanf(p, "%llu-%llu", &first, &last);
            if (fields >= 1) {
                d->bad = realloc(d->bad, (d->bad_count + 1) * sizeof *d->bad);
                d->bad[d->bad_count].first = first;
                d->bad[d->bad_count].last = fields == 2 ? last : first;
                d->bad_count++;
            }
            char *next = strchr(p, ',');
            if (!next)
                break;
            p = next + 1;
        }
    }
    if (!setting(env, "AHCI_STUB_SMART", port, text, sizeof text))
        snprintf(text, sizeof text, "on");
    d->factory_smart = d->smart = strcmp(text, "none") != 0;
    d->smart_enabled = strcmp(text, "on") == 0;
    d->sct = setting_number(env, "AHCI_STUB_SCT", port, 1) != 0;
    if (!setting(env, "AHCI_STUB_SMART_ATTRS", port, text, sizeof text))
        snprintf(text, sizeof text, "1:100:100:0:6,5:100:100:0:36,9:99:99:1234:0,12:100:100:57:20,"
                                    "194:35:45:35:0,197:100:100:0:0");
    parse_attributes(d, text);
    if (!setting(env, "AHCI_STUB_TEMP_HISTORY", port, text, sizeof text))
        snprintf(text, sizeof text, "33,34,34,35,36,36,35,35");
    parse_numbers(text, d->temps, MAX_TEMPS, &d->temp_count);
    d->temp_interval = setting_number(env, "AHCI_STUB_TEMP_INTERVAL", port, 1);
    int count;
    if (!setting(env, "AHCI_STUB_TEMP_LIMITS", port, text, sizeof text))
        snprintf(text, sizeof text, "60,70,0,-5");
    parse_numbers(text, d->limits, 4, &count);
}

/* ---------------------------------------------------------------- port state */

static void port_reset(struct port *p)
{
    struct disk *d = &p->disk;
    memset(p->rfis, 0, RFIS_SIZE);
    reg_set(p, PxSSTS, d->attached ? SSTS_PRESENT : 0);
    reg_set(p, PxSIG, d->attached ? SIG_ATA : 0xFFFFFFFF);
    reg_set(p, PxTFD, d->attached ? ST_READY : 0x7F);
    reg_set(p, PxCI, 0);
    reg_set(p, PxSERR, 0);
    if (d->attached) {
        /* the device's signature FIS after reset */
        p->rfis[0x40] = 0x34;
        p->rfis[0x42] = ST_READY;
        p->rfis[0x43] = 1;
        p->rfis[0x44] = 1;
        p->rfis[0x4C] = 1;
        reg_set(p, PxIS, reg(p, PxIS) | IS_DHRS);
    }
    if (d->max_volatile)
        d->max_lba = d->native_max;
    d->max_volatile = 0;
    d->after_native_max = 0;
    d->sct_table = 0;
}

/* ---------------------------------------------------------------- IDENTIFY / DCO / SMART data */

static void put_string(uint8_t *data, int first_word, int words, const char *text)
{
    size_t length = strlen(text);
    for (int i = 0; i < words * 2; i++)
        data[first_word * 2 + (i ^ 1)] = i < (int) length ? text[i] : ' ';
}

static void checksum(uint8_t *data)
{
    uint8_t sum = 0;
    data[510] = 0xA5;
    for (int i = 0; i < 511; i++)
        sum += data[i];
    data[511] = (uint8_t) -sum;
}

static void build_identify(struct disk *d, uint8_t *data)
{
    uint64_t accessible = d->max_lba + 1;
    uint64_t chs = accessible < 16514064 ? accessible : 16514064;
    memset(data, 0, 512);
    put16(data + 0, 0x0040);
    put16(data + 2 * 1, chs / (16 * 63));
    put16(data + 2 * 3, 16);
    put16(data + 2 * 6, 63);
    put_string(data, 10, 10, d->serial);
    put_string(data, 23, 4, d->firmware);
    put_string(data, 27, 20, d->model);
    put16(data + 2 * 47, 0x8010);
    put16(data + 2 * 49, 0x0300);
    put16(data + 2 * 53, 0x0006);
    put32(data + 2 * 60, accessible < 0x0FFFFFFF ? accessible : 0x0FFFFFFF);
    put16(data + 2 * 63, 0x0007);
    put16(data + 2 * 64, 0x0003);
    put16(data + 2 * 80, 0x01F0);
    put16(data + 2 * 82, 0x4000 | (d->hpa ? 0x0400 : 0) | (d->smart ? 0x0001 : 0));
    put16(data + 2 * 83, 0x4000 | 0x0800 | (d->lba48 ? 0x0400 : 0));
    put16(data + 2 * 84, 0x4000 | (d->smart ? 0x0003 : 0));
    put16(data + 2 * 85, (d->hpa ? 0x0400 : 0) | (d->smart && d->smart_enabled ? 0x0001 : 0));
    put16(data + 2 * 86, 0x0800 | (d->lba48 ? 0x0400 : 0));
    put16(data + 2 * 87, 0x4000 | (d->smart ? 0x0003 : 0));
    put16(data + 2 * 88, 0x407F);
    if (d->lba48) {
        put32(data + 2 * 100, (uint32_t) accessible);
        put32(data + 2 * 102, (uint32_t) (accessible >> 32));
    }
    put16(data + 2 * 106, 0x4000 | (d->logical > 512 ? 0x1000 : 0));
    if (d->logical > 512)
        put32(data + 2 * 117, d->logical / 2);
    put16(data + 2 * 206, d->sct ? 0x0021 : 0);
    put16(data + 2 * 217, d->rotation);
    checksum(data);
}

static uint16_t dco_features(int smart, int hpa, int lba48)
{
    return (smart ? 0x0007 : 0) | (hpa ? 0x0080 : 0) | (lba48 ? 0x0100 : 0);
}

static void build_dco(struct disk *d, uint8_t *data)
{
    uint64_t max = d->sectors - 1;
    memset(data, 0, 512);
    put16(data + 0, 0x0002);
    put16(data + 2 * 1, 0x0007);
    put16(data + 2 * 2, 0x007F);
    put32(data + 2 * 3, (uint32_t) max);
    put32(data + 2 * 5, (uint32_t) (max >> 32));
    put16(data + 2 * 7, dco_features(d->factory_smart, 1, d->factory_lba48));
    checksum(data);
}

static void build_smart_data(struct disk *d, uint8_t *data, int thresholds)
{
    memset(data, 0, 512);
    put16(data, 0x0010);
    for (int i = 0; i < d->attr_count; i++) {
        uint8_t *entry = data + 2 + 12 * i;
        struct attribute *a = &d->attrs[i];
        entry[0] = a->id;
        if (thresholds) {
            entry[1] = a->threshold;
            continue;
        }
        put16(entry + 1, a->flags);
        entry[3] = a->value;
        entry[4] = a->worst;
        for (int b = 0; b < 6; b++)
            entry[5 + b] = a->raw >> (8 * b);
    }
    if (!thresholds) {
        put16(data + 368, 0x0003);
        data[370] = 1;
    }
    uint8_t sum = 0;
    for (int i = 0; i < 511; i++)
        sum += data[i];
    data[511] = (uint8_t) -sum;
}

static void build_temperature_history(struct disk *d, uint8_t *data)
{
    memset(data, 0, 512);
    put16(data + 0, 0x0002);
    put16(data + 2, d->temp_interval);
    put16(data + 4, d->temp_interval);
    memcpy(data + 6, d->limits, 4);
    put16(data + 30, d->temp_count);
    put16(data + 32, d->temp_count > 0 ? d->temp_count - 1 : 0);
    memcpy(data + 34, d->temps, d->temp_count);
}

/* ---------------------------------------------------------------- command execution */

struct outcome {
    uint8_t status, error;
    uint64_t lba;            /* LBA fields of the D2H FIS */
    uint16_t count;
    int pio;
};

static void abort_command(struct outcome *o) { o->status = ST_READY | ST_ERR; o->error = ER_ABRT; }

/* Checks an LBA range against the accessible area and the unreadable sectors; 0 if good. */
static int check_range(struct disk *d, uint64_t lba, uint64_t count, int reading, struct outcome *o)
{
    uint64_t first_bad;
    if (count == 0 || lba + count - 1 > d->max_lba) {
        o->status = ST_READY | ST_ERR;
        o->error = ER_IDNF;
        o->lba = lba;
        return -1;
    }
    if (reading && is_bad(d, lba, count, &first_bad)) {
        o->status = ST_READY | ST_ERR;
        o->error = ER_UNC;
        o->lba = first_bad;
        return -1;
    }
    return 0;
}

static void sector_ecc(struct disk *d, const uint8_t *sector, uint8_t *ecc)
{
    uint32_t sum = 0x5EC70;
    for (uint32_t i = 0; i < d->logical; i++)
        sum = (sum << 5 | sum >> 27) ^ sector[i];
    put32(ecc, sum);
}

static void read_write(struct port *p, uint8_t command, int lba48, uint64_t lba, uint64_t count, int write,
                       int data_out, uint32_t data_length, struct outcome *o)
{
    struct disk *d = &p->disk;
    uint64_t first_bad = 0, good = count;
    if ((lba48 && !d->lba48) || write != data_out) {
        abort_command(o);
        return;
    }
    if (count * d->logical > data_length) {
        reg_set(p, PxIS, reg(p, PxIS) | IS_OFS);
        abort_command(o);
        return;
    }
    if (check_range(d, lba, count, 0, o) != 0)
        return;
    if (!write && is_bad(d, lba, count, &first_bad))
        good = first_bad - lba;
    if (disk_io(d, lba, good, p->prd, write) != 0) {
        abort_command(o);
        return;
    }
    p->transferred = good * d->logical;
    if (good < count)
        check_range(d, lba, count, 1, o);
    o->pio = command == 0x20 || command == 0x24 || command == 0x30 || command == 0x34;
}

static void dco(struct port *p, int feature, int write, uint32_t data_length, struct outcome *o)
{
    struct disk *d = &p->disk;
    uint8_t *data = p->prd;
    switch (feature) {
    case 0xC0: /* RESTORE: not while an HPA is set */
        if (d->max_lba < d->native_max) {
            abort_command(o);
            return;
        }
        d->native_max = d->max_lba = d->sectors - 1;
        d->smart = d->factory_smart;
        d->lba48 = d->factory_lba48;
        d->hpa = 1;
        d->dco_set = 0;
        return;
    case 0xC2: /* IDENTIFY */
        if (write || data_length < 512) {
            abort_command(o);
            return;
        }
        build_dco(d, data);
        p->transferred = 512;
        o->pio = 1;
        return;
    case 0xC3: { /* SET */
        uint8_t sum = 0;
        if (!write || data_length < 512) {
            abort_command(o);
            return;
        }
        for (int i = 0; i < 512; i++)
            sum += data[i];
        uint64_t max = get32(data + 6) | (uint64_t) get32(data + 10) << 32;
        uint16_t features = data[14] | data[15] << 8;
        uint16_t allowed = dco_features(d->factory_smart, 1, d->factory_lba48);
        if (data[510] != 0xA5 || sum != 0 || max > d->sectors - 1 || (features & ~allowed & 0x01FF) != 0
            || d->max_lba < d->native_max) {
            abort_command(o);
            return;
        }
        p->transferred = 512;
        d->native_max = d->max_lba = max;
        d->smart = (features & 0x0001) != 0;
        d->hpa = (features & 0x0080) != 0;
        d->lba48 = (features & 0x0100) != 0;
        d->dco_set = 1;
        o->pio = 1;
        return;
    }
    default:
        abort_command(o);
    }
}

static void smart(struct port *p, int feature, uint8_t log, uint16_t count, uint8_t mid, uint8_t high, int write,
                  uint32_t data_length, struct outcome *o)
{
    struct disk *d = &p->disk;
    uint8_t *data = p->prd;
    if (!d->smart || mid != 0x4F || high != 0xC2) {
        abort_command(o);
        return;
    }
    o->lba = 0xC24F00;
    if (feature == 0xD8 || feature == 0xD9) {
        d->smart_enabled = feature == 0xD8;
        return;
    }
    if (!d->smart_enabled) {
        abort_command(o);
        return;
    }
    o->pio = 1;
    switch (feature) {
    case 0xD0:
    case 0xD1:
        if (write || data_length < 512) {
            abort_command(o);
            return;
        }
        build_smart_data(d, data, feature == 0xD1);
        p->transferred = 512;
        return;
    case 0xD5: /* READ LOG: 0xE1 = SCT data transfer */
        if (write || log != 0xE1 || !d->sct || d->sct_table != 2 || count < 1 || data_length < 512) {
            abort_command(o);
            return;
        }
        build_temperature_history(d, data);
        p->transferred = 512;
        return;
    case 0xD6: { /* WRITE LOG: 0xE0 = SCT command */
        if (!write || log != 0xE0 || !d->sct || data_length < 512) {
            abort_command(o);
            return;
        }
        uint16_t action = data[0] | data[1] << 8, function = data[2] | data[3] << 8, table = data[4] | data[5] << 8;
        p->transferred = 512;
        if (action != 5 || function != 1 || table != 2) {
            d->sct_table = 0;
            abort_command(o);
            return;
        }
        d->sct_table = table;
        return;
    }
    default:
        abort_command(o);
    }
}

static void execute(struct port *p, const uint8_t *fis, int write, uint32_t data_length, struct outcome *o)
{
    struct disk *d = &p->disk;
    uint8_t command = fis[2], device = fis[7];
    int feature = fis[3] | fis[11] << 8;
    uint64_t lba48 = fis[4] | fis[5] << 8 | fis[6] << 16 | (uint64_t) fis[8] << 24 | (uint64_t) fis[9] << 32
                     | (uint64_t) fis[10] << 40;
    uint64_t lba28 = fis[4] | fis[5] << 8 | fis[6] << 16 | (uint64_t) (device & 0x0F) << 24;
    uint32_t count48 = fis[12] | fis[13] << 8, count28 = fis[12];
    int after_native_max = d->after_native_max;
    if (count48 == 0)
        count48 = 65536;
    if (count28 == 0)
        count28 = 256;
    d->after_native_max = 0;

    switch (command) {
    case 0xEC: /* IDENTIFY DEVICE */
        if (write || data_length < 512) {
            abort_command(o);
            break;
        }
        build_identify(d, p->prd);
        p->transferred = 512;
        o->pio = 1;
        break;
    case 0x20: case 0xC8: /* READ SECTORS, READ DMA */
        read_write(p, command, 0, lba28, count28, 0, write, data_length, o);
        break;
    case 0x24: case 0x25: /* READ SECTORS EXT, READ DMA EXT */
        read_write(p, command, 1, lba48, count48, 0, write, data_length, o);
        break;
    case 0x30: case 0xCA: /* WRITE SECTORS, WRITE DMA */
        read_write(p, command, 0, lba28, count28, 1, write, data_length, o);
        break;
    case 0x34: case 0x35: /* WRITE SECTORS EXT, WRITE DMA EXT */
        read_write(p, command, 1, lba48, count48, 1, write, data_length, o);
        break;
    case 0x40: /* READ VERIFY SECTORS */
        check_range(d, lba28, count28, 1, o);
        break;
    case 0x42: /* READ VERIFY SECTORS EXT */
        if (!d->lba48)
            abort_command(o);
        else
            check_range(d, lba48, count48, 1, o);
        break;
    case 0x22: case 0x23: { /* READ LONG: the sector and its ECC, even if unreadable */
        uint32_t length = d->logical + ECC_SIZE < data_length ? d->logical + ECC_SIZE : data_length;
        if (write) {
            abort_command(o);
            break;
        }
        if (check_range(d, lba28, 1, 0, o) != 0)
            break;
        if (disk_io(d, lba28, 1, p->prd, 0) != 0) {
            abort_command(o);
            break;
        }
        sector_ecc(d, p->prd, p->prd + d->logical);
        p->transferred = length;
        o->pio = 1;
        break;
    }
    case 0x32: case 0x33: { /* WRITE LONG: data without a new ECC, a wrong ECC makes the sector unreadable */
        uint8_t ecc[ECC_SIZE];
        if (!write || data_length < d->logical) {
            abort_command(o);
            break;
        }
        if (check_range(d, lba28, 1, 0, o) != 0)
            break;
        sector_ecc(d, p->prd, ecc);
        if (disk_io(d, lba28, 1, p->prd, 1) != 0) {
            abort_command(o);
            break;
        }
        if (data_length < d->logical + ECC_SIZE || memcmp(ecc, p->prd + d->logical, ECC_SIZE) != 0)
            add_bad(d, lba28);
        p->transferred = data_length;
        o->pio = 1;
        break;
    }
    case 0xF8: /* READ NATIVE MAX ADDRESS */
        o->lba = d->native_max < 0x0FFFFFFF ? d->native_max : 0x0FFFFFFF;
        d->after_native_max = 1;
        break;
    case 0x27: /* READ NATIVE MAX ADDRESS EXT */
        if (!d->lba48) {
            abort_command(o);
            break;
        }
        o->lba = d->native_max;
        d->after_native_max = 1;
        break;
    case 0xF9: case 0x37: { /* SET MAX ADDRESS (EXT): right after READ NATIVE MAX, not beyond it */
        uint64_t max = command == 0x37 ? lba48 : lba28;
        if ((command == 0x37 && !d->lba48) || (command == 0xF9 && feature != 0) || !d->hpa || !after_native_max
            || max > d->native_max) {
            abort_command(o);
            break;
        }
        d->max_lba = max;
        d->max_volatile = (fis[12] & 1) == 0;
        o->lba = max;
        break;
    }
    case 0xB1: /* DEVICE CONFIGURATION OVERLAY */
        dco(p, fis[3], write, data_length, o);
        break;
    case 0xB0: /* SMART */
        smart(p, fis[3], fis[4], count28, fis[5], fis[6], write, data_length, o);
        break;
    default:
        abort_command(o);
    }
}

static void fill_rfis(struct port *p, const struct outcome *o)
{
    uint8_t *d2h = p->rfis + 0x40;
    memset(d2h, 0, 20);
    d2h[0] = 0x34;
    d2h[1] = 0x40;
    d2h[2] = o->status;
    d2h[3] = o->error;
    d2h[4] = o->lba;
    d2h[5] = o->lba >> 8;
    d2h[6] = o->lba >> 16;
    d2h[7] = 0x40 | ((o->lba >> 24) & 0x0F);
    d2h[8] = o->lba >> 24;
    d2h[9] = o->lba >> 32;
    d2h[10] = o->lba >> 40;
    d2h[12] = o->count;
    d2h[13] = o->count >> 8;
    if (o->pio) {
        uint8_t *pio = p->rfis + 0x20;
        memset(pio, 0, 20);
        pio[0] = 0x5F;
        pio[2] = o->status;
        pio[3] = o->error;
        pio[15] = o->status;
        put16(pio + 16, p->transferred);
    }
}

/* ---------------------------------------------------------------- buffers */

/* Copies n bytes into a ByteBuffer at offset: direct buffers by address, heap buffers through put(). */
static void copy_to_buffer(JNIEnv *env, jobject buffer, jlong offset, const uint8_t *source, jint n)
{
    uint8_t *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address) {
        memmove(address + offset, source, n);
        return;
    }
    jbyteArray array = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, array, 0, n, (const jbyte *) source);
    jclass byte_buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID put = (*env)->GetMethodID(env, byte_buffer, "put", "(I[BII)Ljava/nio/ByteBuffer;");
    (*env)->CallObjectMethod(env, buffer, put, (jint) offset, array, 0, n);
}

static jint buffer_capacity(JNIEnv *env, jobject buffer)
{
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (capacity >= 0)
        return (jint) capacity;
    jclass byte_buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    return (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, byte_buffer, "capacity", "()I"));
}

/* ---------------------------------------------------------------- JNI */

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_MapController(JNIEnv *env, jclass cls, jlong address)
{
    for (int i = 0; i < PORT_COUNT; i++)
        if (hba.mapped)
            disk_free(&hba.ports[i].disk);
    hba.mapped = 1;
    for (int i = 0; i < PORT_COUNT; i++) {
        struct port *p = &hba.ports[i];
        for (int k = 0; k < BUFFERS_PER_PORT; k++)
            if (!p->buffers[k] && !(p->buffers[k] = calloc(1, PORT_BUFFER_SIZE)))
                return -1;
        if (!p->own && !(p->own = calloc(1, PORT_BUFFER_SIZE + ECC_SIZE)))
            return -1;
        p->prd = p->own;
        p->prd_size = PORT_BUFFER_SIZE;
        memset(p->regs, 0, REGS_SIZE);
        p->transferred = p->received = 0;
        p->aborted = 0;
        disk_init(env, &p->disk, i);
        port_reset(p);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StartCommandEngine(JNIEnv *env, jclass cls, jint port)
{
    struct port *p = port_at(port);
    if (!p)
        return -1;
    reg_set(p, PxCMD, reg(p, PxCMD) | CMD_ST | CMD_FRE | CMD_FR | CMD_CR);
    return 0;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_UpdatePortState(JNIEnv *env, jclass cls, jint port, jobject state)
{
    struct port *p = port_at(port);
    uint8_t copy[REGS_SIZE + RFIS_SIZE] = {0};
    jint n = buffer_capacity(env, state);
    if (p) {
        memcpy(copy, p->regs, REGS_SIZE);
        memcpy(copy + REGS_SIZE, p->rfis, RFIS_SIZE);
    }
    copy_to_buffer(env, state, 0, copy, n < (jint) sizeof copy ? n : (jint) sizeof copy);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_HardReset(JNIEnv *env, jclass cls, jint port)
{
    struct port *p = port_at(port);
    if (p)
        port_reset(p);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_ReceiveFisWithData(JNIEnv *env, jclass cls, jint port, jobject buffer)
{
    struct port *p = port_at(port);
    uint8_t *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (!p)
        return;
    p->prd = address ? address : p->own;
    p->prd_size = address ? (uint32_t) (*env)->GetDirectBufferCapacity(env, buffer) : PORT_BUFFER_SIZE;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_ReceiveFis(JNIEnv *env, jclass cls, jint port)
{
    struct port *p = port_at(port);
    if (!p)
        return;
    p->prd = p->own;
    p->prd_size = PORT_BUFFER_SIZE;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ReceivedData(JNIEnv *env, jclass cls, jint port, jobject buffer,
                                                               jlong offset, jint size)
{
    struct port *p = port_at(port);
    if (!p || offset < 0)
        return 0;
    jint n = (uint32_t) size < p->received ? size : (jint) p->received;
    jint capacity = buffer_capacity(env, buffer);
    if (offset + n > capacity)
        n = offset < capacity ? capacity - (jint) offset : 0;
    if (n > 0)
        copy_to_buffer(env, buffer, offset, p->own, n);
    return n;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_LastTransferredByteCount(JNIEnv *env, jclass cls, jint port)
{
    struct port *p = port_at(port);
    return p ? (jint) p->transferred : 0;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_AbortCurrentOperation(JNIEnv *env, jclass cls, jint port)
{
    struct port *p = port_at(port);
    if (p)
        p->aborted = 1;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_CancelAbortCurrentOperation(JNIEnv *env, jclass cls, jint port)
{
    struct port *p = port_at(port);
    if (p)
        p->aborted = 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ExecuteFis(JNIEnv *env, jclass cls, jint port, jint fis_length,
                                                             jbyteArray fis_array, jbyte flags, jint timeout,
                                                             jint data_length)
{
    struct port *p = port_at(port);
    uint8_t fis[20] = {0};
    struct outcome o = {ST_READY, 0, 0, 0, 0};
    int write = (flags & FLAG_WRITE) != 0;
    jint array_length = fis_array ? (*env)->GetArrayLength(env, fis_array) : 0;
    if (!p || !(reg(p, PxCMD) & CMD_ST) || !p->disk.attached || fis_length < 20 || array_length < fis_length
        || data_length < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, fis_array, 0, 20, (jbyte *) fis);
    if (fis[0] != 0x27 || !(fis[1] & 0x80))
        return -1;
    if (p->aborted)
        return 3;
    if ((uint32_t) data_length > p->prd_size) {
        /* more data than the PRD holds */
        reg_set(p, PxIS, reg(p, PxIS) | IS_OFS);
        return -1;
    }
    if (write && p->prd == p->own && data_length > 0) {
        if (array_length < fis_length + data_length)
            return -1;
        (*env)->GetByteArrayRegion(env, fis_array, fis_length, data_length, (jbyte *) p->own);
    }
    reg_set(p, PxCI, 1);
    p->transferred = 0;
    execute(p, fis, write, (uint32_t) data_length, &o);
    p->received = !write && p->prd == p->own ? p->transferred : 0;
    p->prd = p->own;
    p->prd_size = PORT_BUFFER_SIZE;
    fill_rfis(p, &o);
    reg_set(p, PxTFD, o.status | o.error << 8);
    reg_set(p, PxIS, reg(p, PxIS) | (o.pio ? IS_PSS : 0) | IS_DHRS | (o.status & ST_ERR ? IS_TFES : 0));
    reg_set(p, PxCI, 0);
    return o.status & ST_ERR ? 2 : 0;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_SwitchPortInterrupts(JNIEnv *env, jclass cls, jint port,
                                                                       jboolean enable)
{
    struct port *p = port_at(port);
    if (p)
        reg_set(p, PxIE, enable ? 0x7DC0007F : 0);
}

JNIEXPORT jobjectArray JNICALL Java_DalmeTix_AHCI_Native_CreatePortBuffers(JNIEnv *env, jclass cls)
{
    jclass byte_buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobjectArray result = (*env)->NewObjectArray(env, PORT_COUNT * BUFFERS_PER_PORT, byte_buffer, NULL);
    for (int i = 0; i < PORT_COUNT; i++)
        for (int k = 0; k < BUFFERS_PER_PORT; k++) {
            struct port *p = &hba.ports[i];
            if (!p->buffers[k] && !(p->buffers[k] = calloc(1, PORT_BUFFER_SIZE)))
                return NULL;
            (*env)->SetObjectArrayElement(env, result, i * BUFFERS_PER_PORT + k,
                                          (*env)->NewDirectByteBuffer(env, p->buffers[k], PORT_BUFFER_SIZE));
        }
    return result;
}
