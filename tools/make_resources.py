#!/usr/bin/env python3
"""Writes the game's run-time resources into src/main/resources/ (names have no extension).

  0        LevelData's 16 tables (big-endian, u16 counts)
  1..7, 9  placeholder PNGs (plain colours; sheet 9 has a 1-px outline so frames show as boxes)
  93       frame table + animations (little-endian chunks)
  94..100  silent MIDI files

Run: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------------------------------------------------------------- resource "0"
# Tables in LevelData.load order. Text ids are indices into TextResources.strings.

# T1 stageInfo, 13 shorts per row: trick rows 0..7, row 8 = swim-with-dolphins entrance.
# Read by ItemMenu2 mode 8 (+0 fee, +1 name, +2 picture), TrackScreen (+1), Territory (+3),
# GameWorld.canBuildHere / isInBuildingFootprint (+3..+7), Unit.startAction (+3, +5, +7..+12).
# Fields: fee, name, picture, prop kind (0 none), footprint x0,x1,y0,y1, target dx,dy, 3 commands.
PERFORM = 8                                    # command: play frameBase+8, the kind's perform chunk
PROPS = {0: 35, 1: 34, 7: 36, 8: 37}           # pole, hoop, ball, swim entrance
# Names 196..203 in order, but row 7 is the ball trick (GameWorld bobs kind 36 for actionType 7),
# so it takes 202 BALL_BALANCING and row 6 takes 203 WATER_JUMP.
NAMES = [196, 197, 198, 199, 200, 201, 203, 202, 121]
TRICKS = [[100, NAMES[r], 15 + r if r < 4 else 368 + r, PROPS.get(r, 0),
           0, 1, 0, 1, 0, 0, PERFORM, PERFORM, PERFORM] for r in range(9)]

# T2 tileFlags, 6 bytes per animal kind 0..6. Read by Territory.recalcShares, Unit (+3, +5).
# Fields: rock, beach, snow, water tile needs (<0 dislike); owner 0 any/1 shallow/2 deep;
# dirty-water divisor (must be nonzero).
NEEDS = [
    [0, 0, 0, 20, 2, 100],   # 0 shark
    [0, 6, 0, 10, 1, 100],   # 1 turtle
    [0, 0, 0, 16, 2, 100],   # 2 ray
    [0, 0, 0, 20, 0, 100],   # 3 dolphin
    [4, 0, 4, 8, 1, 100],    # 4 penguin
    [0, 0, 0, 30, 2, 100],   # 5 orca
    [0, 0, 0, 12, 2, 100],   # 6 octopus
]

# T3 kindInfo, 9 shorts per unit kind 0..8. Read by Unit, Dialog, ItemMenu2 mode 1/8, GameWorld.
# Fields: menu pattern frame, sprite, price (= max health), name (96+kind), tile mask,
# frameBase (first /93 animation), unused, lexicon text, trick mask (bit r = row r; bit 8 unused).
KINDS = [
    [64, 174, 1000,  96, 0x60, 18, 0, 244, 0],     # 0 shark
    [65, 186,  600,  97, 0x68, 36, 0, 242, 0],     # 1 turtle (beach + water)
    [64, 230,  800,  98, 0x60,  1, 0, 243, 0],     # 2 ray
    [65, 246, 1200,  99, 0x60,  9, 0, 241, 0x5F],  # 3 dolphin: rows 0-4, 6
    [65, 280,  500, 100, 0x74, 52, 0, 245, 0],     # 4 penguin (rock, snow, water)
    [64, 336, 2000, 101, 0x60, 26, 0, 246, 0xE0],  # 5 orca: rows 5-7
    [64, 362,  900, 102, 0x60,  1, 0, 247, 0],     # 6 octopus
    [59, 172,    0,   0, 0x02,  1, 0,   0, 0],     # 7 visitor (paths)
    [64, 173,    0,   0, 0x60, 35, 0,   0, 0],     # 8 zone resident
]

# T4..T11 the 8 training tracks (TrackScreen, one per trick row 0..7). Packed vertex:
# x | y << 9 | digit << 18 | minLevel << 22; x, y in 0..400; minLevel 0 = no marker.
PATH = [(60, 60, 0), (340, 60, 1), (340, 200, 2), (60, 200, 3), (60, 340, 4), (340, 340, 5)]
TRACKS = [[x | y << 9 | ((i * 2 + t) % 9 + 1) << 18 | lvl << 22 for i, (x, y, lvl) in enumerate(PATH)]
          for t in range(8)]

# T12 buildingStats, 7 shorts per building kind 20..52 (row = kind-20). Read by GameWorld,
# ItemMenu2 modes 2/3/4, Territory (+5 of 38..46), AiController (+1/+5 of 47..52), Unit (+5).
# Fields: menu pattern, kind, price, name, allowed tile mask, liked/eaten-by animal mask, upkeep.
SHARK, TURTLE, RAY, DOLPHIN, PENGUIN, ORCA, OCTOPUS = (1 << k for k in range(7))
BUILDINGS = {  # kind: (price, name, likes)
    20: (300, 125, 0), 21: (300, 126, 0), 22: (400, 127, 0), 23: (100, 128, 0),   # hotdog..trash
    24: (500, 129, 0), 25: (150, 130, 0), 26: (150, 131, 0),                       # souvenir, trees
    27: (500, 122, 0), 28: (1000, 123, 0), 29: (2000, 124, 0),                     # broken filters
    30: (500, 122, 0), 31: (1000, 123, 0), 32: (2000, 124, 0),                     # filters
    33: (0, 0, 0),                                                                 # overlay only
    34: (400, 118, DOLPHIN), 35: (400, 119, DOLPHIN), 36: (300, 120, ORCA),        # hoop, pole, ball
    37: (1500, 121, DOLPHIN),                                                      # swim entrance
    38: (100, 138, TURTLE | RAY | DOLPHIN | PENGUIN | OCTOPUS), 39: (100, 139, SHARK | ORCA),
    40: (100, 140, RAY), 41: (100, 141, SHARK | TURTLE | RAY), 42: (100, 142, OCTOPUS),
    43: (100, 143, SHARK | PENGUIN | ORCA), 44: (100, 144, TURTLE), 45: (100, 145, DOLPHIN | ORCA),
    46: (100, 146, OCTOPUS),                                                       # rocks, plants
    47: (30, 132, SHARK), 48: (30, 133, RAY), 49: (30, 134, DOLPHIN | OCTOPUS),    # foods
    50: (30, 135, TURTLE), 51: (30, 136, DOLPHIN | PENGUIN), 52: (30, 137, DOLPHIN | PENGUIN | ORCA),
}
def building_mask(k):  # grass outside exhibits, water for props, any exhibit type inside
    return 0x01 if k <= 32 else 0 if k == 33 else 0x60 if k <= 37 else 0x7C
# Daily upkeep (GameWorld.computeUpkeep/tickEconomy): visitor buildings and filters; the rest 0.
UPKEEP = {20: 5, 21: 5, 22: 5, 23: 2, 24: 10, 27: 5, 28: 10, 29: 20, 30: 5, 31: 10, 32: 20}
STATS = [[59 if k <= 33 else 65, k, p, n, building_mask(k), likes, UPKEEP.get(k, 0)]
         for k, (p, n, likes) in sorted(BUILDINGS.items())]

# T13 floorCosts, 4 shorts per paintable terrain: type+59, icon frame, cost per tile, name.
# Read by ItemMenu2 mode 5 and GameWorld.getCost (floorCosts; needs types 2..6).
TERRAIN = [[61, 61, 15, 91], [62, 62, 15, 92], [63, 63, 15, 93],   # rock, beach, snow
           [65, 65, 10, 94], [64, 64, 10, 95]]                     # shallow (6), deep (5)

# T14 dialogIcons: Dialog2.initLayout icon frame per dialog type 0..5 (0 = no icon).
DIALOG_ICONS = [0] * 6

# T15 actionSounds: GameWorld.runFrame sound triggers (action, actionIndex, flag). None.
SOUND_TRIGGERS = []

# T16 startFunds: start funds per mission level 0..9 (GameWorld.loadLevel).
# Levels 7 and 8 need funds >= 45000 / 55000 to finish, so they start above that.
START_FUNDS = [20000, 20000, 20000, 25000, 25000, 30000, 30000, 60000, 70000, 40000]


def shorts(v): return struct.pack(">H%dh" % len(v), len(v), *v)
def bytes_(v): return struct.pack(">H%db" % len(v), len(v), *v)
def ints(v): return struct.pack(">H%di" % len(v), len(v), *v)
def flat(rows): return [x for row in rows for x in row]

LEVEL_DATA = b"".join(
    [shorts(flat(TRICKS)), bytes_(flat(NEEDS)), shorts(flat(KINDS))]
    + [ints(t) for t in TRACKS]
    + [shorts(flat(STATS)), shorts(flat(TERRAIN)), shorts(DIALOG_ICONS),
       bytes_(SOUND_TRIGGERS), ints(START_FUNDS)])

# ---------------------------------------------------------------- resource "93"
# SpriteTable.loadFrameTable. Chunk 0: 7 bytes per frame (sheet, xoff, yoff, w, h, sheetX, sheetY).
# Frame 0 is empty; 1..415 are 16x16 at (0,0) of sheet 0 (image 9), anchored at the centre.
FRAME_COUNT = 416                      # game draws up to 391; the in-game menu uses 392..415
FRAMES = bytes(7) + bytes([0, 8, 8, 16, 16, 0, 0]) * (FRAME_COUNT - 1)

# Chunks 1..67: animations (Unit.startAction / setFrame, AiController.animate), ids <= 68: LE base
# frame, then (frame offset, dx, dy) steps, dx/dy in 1/256 tile. Each kind's block starts at its
# frameBase F (KINDS +5): F+0..3 step one tile in direction 0..3 (GraphicsUtil.direction order:
# -y, -x, +y, +x), F+4..7 the same for parity 0 (setFrame); amphibious kinds add F+4..7 land
# walk, F+8..11 land to water, F+12..15 water to land; trainable kinds perform at F+8 (PERFORM).
# Base frames lie in each kind's sprite range, which the photo targets (LayoutTables.layouts)
# look for: dolphin moves 9..12 give the rider overlay 143..158, its perform 247 (jumps).
DIRS = [(0, -1), (-1, 0), (0, 1), (1, 0)]
def anim(base, d=None, steps=4):
    dx, dy = DIRS[d] if d is not None else (0, 0)
    return struct.pack("<H", base) + struct.pack("Bbb", 0, 64 * dx, 64 * dy) * steps
def walk(base, n=8):
    return [anim(base, j & 3) for j in range(n)]
ANIMS = (walk(172)                              # 1..8 visitor, ray, octopus
         + walk(246) + [anim(247)]              # 9..17 dolphin, perform 17
         + walk(174)                            # 18..25 shark
         + walk(336) + [anim(351)]              # 26..34 orca, perform 34
         + [anim(173)]                          # 35 zone resident, in place
         + walk(186, 4) + walk(218, 12)         # 36..51 turtle: water, then land
         + walk(280, 8) + walk(285, 8))         # 52..67 penguin; 60.. jump into the water

def chunks(parts):
    return struct.pack("<H", len(parts)) + b"".join(struct.pack("<H", len(p)) + p for p in parts)

# ---------------------------------------------------------------- images
def png(w, h, palette, pixel=lambda x, y: 0, transparent=None):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    raw = b"".join(b"\0" + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    out = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
    out += chunk(b"PLTE", b"".join(struct.pack("BBB", c >> 16, c >> 8 & 255, c & 255) for c in palette))
    if transparent is not None:
        out += chunk(b"tRNS", bytes(255 if i != transparent else 0 for i in range(len(palette))))
    return out + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")

def outline(x, y):  # sheet 0: transparent inside, opaque 1-px border
    return 1 if x in (0, 15) or y in (0, 15) else 0

IMAGES = {
    1: png(1, 1, [0xFFFFFF]), 2: png(1, 1, [0xFFFFFF]),      # splash (on a white fill)
    3: png(1, 1, [0xFFFFFF]), 4: png(1, 1, [0xFFFFFF]),
    5: png(240, 320, [0x1E3C64]),                            # menu background
    6: png(48, 48, [0x28508C]),                              # box atlas (GraphicsUtil.drawFrame)
    7: png(8, 8, [0x4A8CD0]),                                # selection tile
    9: png(16, 16, [0x000000, 0xFFE070], outline, transparent=0),  # sprite sheet 0
}

# ---------------------------------------------------------------- sounds (Sounds.loadSounds)
SILENT_MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {0: LEVEL_DATA, 93: chunks([FRAMES] + ANIMS), **IMAGES}
    files.update({n: SILENT_MIDI for n in range(94, 101)})
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, str(name)), "wb") as f:
            f.write(data)
        print("%4s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
