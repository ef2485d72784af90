#!/usr/bin/env python3
"""Writes the resource packs that FixedMath.loadResource("/N") opens.

Run from anywhere:  python3 tools/make_packs.py  [output folder]
(default output folder: src/main/resources next to this tools/ folder).
Only the Python 3 standard library is used.

Pack format (read by FixedMath.loadResource / readEntry / loadTables):
  u16 big-endian   entry count N
  u32 big-endian   offset of each of the N entries
  u32 big-endian   end offset (offset just past the last entry)
  entry bytes      offsets count from the end of this header

Packs written:
  /0  tables   0: sine  512 x s16 little-endian, 4096 = 1.0, 512 steps per turn
               1: tan   128 x s32 little-endian, tan(i * 2pi / 512) * 4096, i = 0..127
               2: KEY   256 x s32 little-endian, round(1024 * sqrt(i)); with logFixed's
                        branch shifts this makes logFixed(x) the square root of x in
                        the 12-bit fixed point (logFixed(4096) = 4096, logFixed(16384) = 8192)
               3: sheet table, SHEET_COUNT rows of 9 bytes (Game.tableBytes):
                        [0] pack of the sheet's record   [1] entry of the record in that pack
                        [2] image count (palettes)       [3..6] big-endian share flag (1)
                        [7] pack of the image            [8] entry of the image in that pack
  /1  sprite sheets, entry k = the Sprite.load record of sheet k
  /2  images,  entry 0 = blank (fully transparent) CELL x CELL PNG, shared by every sheet
"""
import math
import os
import struct
import sys
import zlib

SHEET_COUNT = 48          # sheets 0..47 (the code names 19, 20, 25, 35, 42; Actor kinds are Game's)
ANIM_COUNT = 32           # animations (groups) 0..31 in every sheet (the code asks for 0..22)
FRAMES_PER_ANIM = 2       # frames in every animation
FRAME_TICKS = 4           # ticks each frame is shown, so an animation lasts 8 ticks
FRAME_COUNT = 32          # drawable frames 0..31 in every sheet (Actor draws frame 0 + event, 0..9) ...
BIG_FRAME_COUNT = {25: 288}  # ... except these (Actor draws frame 260 of sheet 25)
IMAGE_COUNT = 4           # images (palettes) per sheet; all share the first one
CELL = 16                 # the one cell of every sheet is CELL x CELL, drawn centred

PACK_TABLES, PACK_SHEETS, PACK_IMAGES = 0, 1, 2
SPRITE_FLAGS = 0x2        # cells are regions (srcX, srcY) of one image per palette


# The sounds that Game.playSound and Game.setTrack play
SOUNDS = range(6, 12)


def pack(entries):
    out = bytearray(struct.pack(">H", len(entries)))
    offset = 0
    for e in entries:
        out += struct.pack(">I", offset)
        offset += len(e)
    out += struct.pack(">I", offset)
    for e in entries:
        out += e
    return bytes(out)


def sine_table():
    return b"".join(struct.pack("<h", int(round(4096 * math.sin(2 * math.pi * i / 512))))
                    for i in range(512))


def tan_table():
    return b"".join(struct.pack("<i", int(round(4096 * math.tan(2 * math.pi * i / 512))))
                    for i in range(128))


def key_table():
    return b"".join(struct.pack("<i", int(round(1024 * math.sqrt(i)))) for i in range(256))


def sheet_table():
    rows = bytearray()
    for k in range(SHEET_COUNT):
        rows += bytes([PACK_SHEETS, k, IMAGE_COUNT]) + struct.pack(">I", 1) + bytes([PACK_IMAGES, 0])
    return bytes(rows)


def sprite_record(frame_count):
    """One record in the layout Sprite.load parses (all fields little-endian)."""
    r = bytearray()
    r += b"\x00\x00"                           # two bytes Sprite.load skips
    r += struct.pack("<I", SPRITE_FLAGS)       # flags: atlas cells, no palette/pixel section
    # cells: one CELL x CELL cell at (0, 0) of the sheet image
    r += struct.pack("<H", 1)
    r += bytes([0, 0, CELL, CELL])             # srcX, srcY (flag 0x2), width, height
    # part info: one entry, cell 0 placed centred on the frame origin, attribute 0
    r += struct.pack("<H", 1)
    r += struct.pack("<BhhB", 0, -(CELL // 2), -(CELL // 2), 0)
    # frames: every frame draws that one part (count 1, start 0), then 4 attribute bytes each
    r += struct.pack("<H", frame_count)
    for _ in range(frame_count):
        r += struct.pack("<BBH", 1, 0, 0)
    r += bytes(4 * frame_count)
    # animation frames (group entries), 5 bytes: frame low 8 bits, ticks, dx, dy,
    # flags (low 4 bits flip, top 2 bits frame bits 8-9)
    r += struct.pack("<H", ANIM_COUNT * FRAMES_PER_ANIM)
    for a in range(ANIM_COUNT):
        for f in range(FRAMES_PER_ANIM):
            frame = (a * FRAMES_PER_ANIM + f) % frame_count
            r += bytes([frame & 0xFF, FRAME_TICKS, 0, 0, (frame >> 8 & 3) << 6])
    # animations (groups): frame count, skipped byte, first entry
    r += struct.pack("<H", ANIM_COUNT)
    for a in range(ANIM_COUNT):
        r += struct.pack("<BBH", FRAMES_PER_ANIM, 0, a * FRAMES_PER_ANIM)
    return bytes(r)


def blank_png(w, h):
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = b"".join(b"\x00" + bytes(4 * w) for _ in range(h))   # RGBA, all zero = transparent
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def silent_wav(samples=400, rate=8000):
    """A short silent 8-bit mono WAV, the placeholder of every sound Game.playSound plays."""
    data = b"\x80" * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    out_dir = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, "..", "src", "main", "resources")
    os.makedirs(out_dir, exist_ok=True)
    packs = {
        PACK_TABLES: [sine_table(), tan_table(), key_table(), sheet_table()],
        PACK_SHEETS: [sprite_record(BIG_FRAME_COUNT.get(k, FRAME_COUNT)) for k in range(SHEET_COUNT)],
        PACK_IMAGES: [blank_png(CELL, CELL)],
    }
    for number, entries in packs.items():
        path = os.path.join(out_dir, str(number))
        with open(path, "wb") as f:
            f.write(pack(entries))
        print("%s: %d entries, %d bytes" % (os.path.normpath(path), len(entries), os.path.getsize(path)))
    for sound in SOUNDS:
        with open(os.path.join(out_dir, "s%d.wav" % sound), "wb") as f:
            f.write(silent_wav())


if __name__ == "__main__":
    main()
