#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources.

menu.bin   the heap: texts, screen item tables, lane sprites, fonts and track outlines
t.bin      the twenty tracks (0-14 races, 15-19 freestyle)
tracks.bin the track names
*.png      flat-colour placeholders of the sizes the code cuts
W?.bin     silent MIDI sequences

Run from the repository root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

HEAP_SIZE = 8287
TEXT_TABLE = 4329
RECT_TABLE = 0
RECT_ROOM = 68 * 8

# Height of the emulator's full-screen canvas; places the info pages' first line.
SCREEN_H = 220

# ---------------------------------------------------------------------------------------------
# Fonts: (record offset, glyph width, glyph height, padding, extra glyphs as (char, width))
# ---------------------------------------------------------------------------------------------
FONTS = [
    (7410, 7, 9, 1, [(".", 2), ("?", 6), ("{", 7)]),
    (7551, 4, 6, 1, [(".", 1), (":", 1), ("+", 4), ("-", 3), ("!", 1), ("/", 3)]),
    (7701, 5, 7, 1, [(".", 1), (":", 1), (",", 2), ("-", 3), ("!", 1), ("?", 4), ("(", 2), (")", 2),
                     ("'", 1)]),
]
FONT_COLOURS = [(255, 255, 255), (255, 255, 160), (230, 240, 255)]

LETTERS_LOWER = "abcdefghijklmnopqrstuvwxyz"
LETTERS_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
DIGITS = "0123456789"


def font_layout(font):
    """Glyphs in three bands: a-z, A-Z, then digits and extras: (char, width) lists."""
    _, width, _, _, extras = font
    bands = [[(c, width) for c in LETTERS_LOWER], [(c, width) for c in LETTERS_UPPER],
             [(c, width) for c in DIGITS] + extras]
    return bands


def font_record(font):
    offset, width, height, pad, extras = font
    bands = font_layout(font)
    data = bytearray([height, pad, 1 | 2 | 4 | 8, len(bands)])
    data += bytes(len(b) for b in bands)
    positions = {}
    for band in bands:
        x = 0
        for c, w in band:
            positions[c] = (x, w)
            x += w + 1
        assert x <= 256
    for c in LETTERS_LOWER + LETTERS_UPPER + DIGITS:
        data += bytes(positions[c])
    for c, w in extras:
        data += bytes([ord(c)]) + bytes(positions[c])
    data.append(0xFF)
    return bytes(data)


# ---------------------------------------------------------------------------------------------
# Texts
# ---------------------------------------------------------------------------------------------
EMPTY = 61
TEXTS = {
    1: "Splashdown", 2: "Single race", 3: "Season", 4: "High scores", 5: "Music off", 6: "Info",
    7: "Exit", 8: "Music off", 9: "Music on ", 10: "Choose mode", 11: "Scores", 12: "Race",
    13: "Free", 14: "Choose racer", 15: "Choose track", 16: "Exit game?", 17: "Freestyle",
    18: "Race", 19: "Sandy", 20: "Marlin", 21: "Coral", 22: "Season", 23: "Next race",
    24: "New season", 25: "Season over", 26: "Start again?", 29: "How to play", 30: "Freestyle",
    31: "About", 32: "Exit", 33: "Yes", 34: "No", 35: "Select", 36: "Back", 37: "Next",
    38: "Results", 39: "Standings", 40: "Winner", 41: "Leader", 42: "Score", 43: "      ",
    44: "0000", 45: "3x", 46: "Time", 47: "0 : 00 : 00", 48: "P1", 49: "Lap", 50: "1",
    51: "Paused", 52: "Continue", 53: "Your name", 55: "Loading", 56: "Pause", 57: "Quit",
    58: "Resume", 59: "Delete", 61: "", 62: "Standings", 63: "Ready", 64: "Set", 65: "Go",
    90: "Up or down picks", 91: "5 takes it. { ends", 97: "Record", 98: "Season",
    99: "1st", 100: "2nd", 101: "3rd", 102: "4th", 103: "5th", 104: "No record",
    105: "Try again", 106: "Record", 107: "No record", 108: "Go Sandy", 109: "Go Marlin",
    110: "Go Coral", 135: "+10 sec", 136: "Triple", 137: "No repeat",
    # freestyle track lines: first lines 130-134, second lines 125-129 (by track % 5)
    130: "Two ramps", 125: "to warm up", 131: "Ramps east", 126: "and west", 132: "A long run",
    127: "to the items", 133: "Ramps in", 128: "a row", 134: "The big bay", 129: "for experts",
    # How to play; the first digit of 144-145 and 151-154 is written by the game
    140: "Race two rivals over", 141: "two laps. Take the gates", 142: "between the buoys.",
    143: "Keys:", 144: "_ or up: full speed", 145: "_ or down: brake", 146: "Left, right: steer",
    147: "Left soft key: quit", 148: "Right soft key: pause", 149: "In the air:",
    151: "_ or up: backflip", 152: "_ or down: frontflip", 153: "_ or left: twist",
    154: "_ or right: spin", 155: "5 or fire: grab", 156: "Race points:", 157: "One half of a gate: 10.",
    158: "The other half: a boost.", 159: "Places: 150, 100, 50.", 150: "A season: 15 races.",
    # Freestyle
    160: "Ride the ramps and do", 161: "tricks in the air. New", 162: "tricks score more than",
    163: "the same ones again.", 164: "Clock: ten more sec.", 165: "Star: next jump counts", 166: "three times.",
    167: "Wave: no repeat", 168: "penalty for 20 sec.", 169: "The run ends when", 170: "the clock runs out.",
    171: "More tricks in one jump", 172: "score more. Some orders", 173: "score extra. A season:", 174: "five runs.",
    178: "A taken item comes back", 179: "after 20 seconds.",
    # About
    175: "Splashdown", 176: "A jet ski game.", 177: "Version", 253: "1.00.0",
}
BUFFERS = {43: 7, 44: 5, 47: 12, 50: 2, 54: 20, 89: 12}
NAME_ROWS = list(range(79, 89))
SCORES = {66: "00500", 67: "00400", 68: "00300", 69: "00200", 70: "00100",
          74: "00500", 75: "00400", 76: "00300", 77: "00200", 78: "00100"}
DEFAULT_NAMES = ["marina", "finn", "bay", "reef", "cove"]


def text_bytes(index):
    if index in SCORES:
        return SCORES[index].encode() + b"\0"
    if index in NAME_ROWS:
        row = (index - 79) % 5
        name = DEFAULT_NAMES[row].encode()
        return ("%d. " % (row + 1)).encode() + name + b"\0" * (10 - len(name)) + b"\0"
    data = TEXTS.get(index, "").encode() + b"\0"
    return data.ljust(BUFFERS.get(index, 0), b"\0")


# ---------------------------------------------------------------------------------------------
# Screen item tables
# ---------------------------------------------------------------------------------------------
TEXT, IMAGE, SPACE = 1, 2, 3
RECT, STYLED, FRAMES, SELECTABLE = 0x04, 0x10, 0x20, 0x80
CENTRE = 1
BANNER = 0x01
INDENT_5, INDENT_25 = 0x10, 0x30


def text(value, align=CENTRE, flags=0, style=0):
    return (TEXT, RECT | flags | (STYLED if style else 0), value, align, style)


def space(height, width=0):
    return (SPACE, RECT, width & 0xFF, 0, height & 0xFF)


def image(value, align=CENTRE | 4):
    return (IMAGE, RECT, value, align, 0)


def title(value):
    return text(value, style=BANNER)


def row(value):
    return text(value, align=0, flags=SELECTABLE)


def menu(title_text, *rows):
    """Title, a spacer, then (spacer, entry) per row: entries at items 3, 5, ..."""
    items = [title(title_text), space(4)]
    for r in rows:
        items += [space(8), row(r)]
    return items


def info_page(*lines):
    """Item 0 is the spacer the page sets to the box top; lines follow in font 2."""
    return [space(SCREEN_H // 5)] + [text(v, align=0, style=INDENT_5) for v in lines]


def score_table(title_text, first_row):
    # The spacer of -19 puts the rows' top at 0, so layoutRows places names 27 apart from 63,
    # beside the scores drawHighScores draws there.
    items = [title(title_text), space(-19), space(0), text(EMPTY, align=0)]
    for k in range(5):
        items += [space(0), text(first_row + k, align=0)]
    return items


def results(title_text, label):
    return [title(title_text), space(4), text(label), text(19)]


SCENES = {
    4927: [title(1)] + [x for v in (2, 3, 4, 5, 6, 7) for x in (space(8), text(v, flags=SELECTABLE))],
    5028: menu(10, 17, 18),
    5061: [title(14), space(3), text(EMPTY), text(19)],
    5127: [title(15), space(19), space(20), text(54)],
    5239: menu(22, 23, 24),
    5272: menu(22, 23, 24),
    5305: menu(26, 34, 33),
    5338: score_table(30, 79),
    5411: score_table(18, 84),
    5590: [title(53), space(4), space(8), text(89, align=0, style=INDENT_25), space(8), text(90)],
    5623: [image(0)],
    5631: [image(3)],
    5639: results(38, 40),
    5662: results(39, 41),
    5685: [title(25), space(30), text(EMPTY), space(8), text(EMPTY), text(98, align=0, style=INDENT_25),
           space(8), text(EMPTY)],
    5771: menu(6, 29, 30, 31),
    5814: menu(16, 33, 34),
    5847: menu(51, 52, 32),
    5880: info_page(140, 141, 142, EMPTY, 143, 144, 145, 146, 147, 148, EMPTY, 149, 151, 152, 153, 154, 155,
                    EMPTY, 156, 157, 158, 159, 150),
    6223: info_page(160, 161, 162, 163, EMPTY, 164, 165, 166, 167, 168, EMPTY, 178, 179, EMPTY, 169, 170, EMPTY,
                    171, 172, 173, 174),
    6381: info_page(175, 176, EMPTY, 177, 253),
}
SCENE_ENDS = sorted(list(SCENES) + [5084, 5150, 5193, 5216, 5484, 5537, 5728, 6669])

# ---------------------------------------------------------------------------------------------
# Lane sprites
# ---------------------------------------------------------------------------------------------
DELAYS = [7, 9, 19, 10, 7, 9, 19, 10, 7, 9, 16, 10, 11, 11, 15, 11, 13, 13, 13, 8, 11, 11, 15, 11, 9, 7,
          16, 10, 9, 7, 19, 10, 9, 7, 19, 10, 9, 7, 19, 10, 9, 7, 19, 10, 11, 11, 16, 10, 13, 13, 10, 11,
          11, 11, 16, 10, 7, 9, 19, 10, 7, 9, 19, 10]
LANE_W, LANE_H = 32, 40
HEADING_CELLS = [0, 1, 2, 3, 4, 12, 13, 14, 15]
TRICK_CELLS = [(16, 16, 8, 12), (20, 12, 6, 14), (12, 20, 10, 8), (18, 18, 7, 10), (22, 10, 5, 16),
               (10, 22, 11, 6), (14, 14, 9, 13), (24, 8, 4, 18)]
LANE_SPRITES = [(6669, 2), (6916, 2), (7163, 3)]


def lane_sprite(sheets):
    cells = []
    for d in HEADING_CELLS:
        left, right, top, bottom = DELAYS[4 * d:4 * d + 4]
        cells.append((0, 0, 0, LANE_W - left - right, LANE_H - top - bottom, left, top))
    for k, (w, h, x, y) in enumerate(TRICK_CELLS):
        cells.append((1 + k % (sheets - 1), 0, 0, w, h, x, y))
    frames = []
    for f in range(16):
        if f in HEADING_CELLS:
            frames.append((HEADING_CELLS.index(f), 0))
        else:
            frames.append((HEADING_CELLS.index((8 - f) % 16), 0x04))
    for f in range(16, 43):
        frames.append((len(HEADING_CELLS) + f % len(TRICK_CELLS), 0x04 if f % 2 else 0))
    data = bytearray([LANE_W, LANE_H, len(cells), len(frames), 0])
    for c in cells:
        data += bytes(c)
    for f in frames:
        data += bytes(f)
    assert len(data) <= 247
    return bytes(data)


# ---------------------------------------------------------------------------------------------
# Tracks. Courses are polygons in 64-pixel tiles; every corner turns, since GameLevel offsets
# the buoy lines by the turn at each point. The first corner holds the start line.
# ---------------------------------------------------------------------------------------------
def octagon(x, y, w, h, c):
    return [(x + c, y), (x + w - c, y), (x + w, y + c), (x + w, y + h - c), (x + w - c, y + h),
            (x + c, y + h), (x, y + h - c), (x, y + c)]


COURSES = [
    octagon(3, 3, 8, 6, 2),
    [(5, 3), (11, 3), (13, 6), (11, 9), (5, 9), (3, 6)],
    [(3, 8), (8, 3), (13, 8), (8, 13)],
    octagon(3, 3, 10, 6, 2),
    [(4, 3), (12, 3), (14, 5), (14, 10), (9, 10), (7, 7), (3, 7)],
    octagon(3, 3, 7, 9, 2),
    [(3, 4), (6, 3), (13, 3), (13, 7), (8, 7), (8, 11), (3, 11)],
    [(5, 3), (13, 3), (15, 6), (13, 9), (9, 9), (7, 12), (3, 12), (3, 6)],
    octagon(3, 3, 12, 8, 3),
    [(3, 3), (8, 3), (10, 6), (12, 3), (15, 3), (15, 11), (3, 11)],
    [(6, 3), (12, 3), (15, 6), (15, 10), (12, 13), (6, 13), (3, 10), (3, 6)],
    [(3, 5), (6, 3), (14, 3), (16, 6), (14, 9), (10, 9), (8, 12), (3, 12)],
    octagon(3, 3, 13, 10, 3),
    [(4, 3), (10, 3), (13, 6), (16, 3), (16, 9), (13, 12), (4, 12), (3, 8)],
    [(5, 3), (15, 3), (17, 5), (17, 12), (12, 12), (10, 9), (8, 12), (3, 12), (3, 6)],
]
TRACK_NAMES = ["Harbour", "Lagoon", "Diamond", "Long Bay", "Pier", "Inlet", "Dockside", "Estuary",
               "Open Sea", "Twin Coves", "Atoll", "Channels", "Grand Bay", "Fjord", "Cape",
               "Warm Up", "East West", "Long Run", "Ramp Row", "Big Bay"]
TILE = 64


def gate_direction(prev, point, nxt):
    """0 and 2 are level gates (crossed going north or south), 1 and 3 upright ones."""
    dx, dy = (nxt[0] - prev[0]), (nxt[1] - prev[1])
    if abs(dy) > abs(dx):
        return 2 if dy > 0 else 0
    return 1 if dx > 0 else 3


def race_block(course):
    corners = [(x * TILE, y * TILE) for x, y in course]
    n = len(corners)
    # Clockwise on screen: the start line counts crossings in that sense only.
    assert sum(corners[k - 1][0] * corners[k][1] - corners[k][0] * corners[k - 1][1] for k in range(n)) > 0
    start, after = corners[0], corners[1]
    before = corners[-1]
    # Starts lie back along the incoming leg, one lane either side for the rivals.
    ux, uy = start[0] - before[0], start[1] - before[1]
    length = max(abs(ux), abs(uy))
    ux, uy = ux * 96 // length, uy * 96 // length
    player = (start[0] - ux, start[1] - uy)
    rivals = [(player[0] - uy // 2, player[1] + ux // 2), (player[0] + uy // 2, player[1] - ux // 2)]
    points = [player] + rivals + corners
    directions = [0, 0, 0] + [gate_direction(corners[k - 1], corners[k], corners[(k + 1) % n])
                              for k in range(n)]
    size_a = max(x for x, _ in course) + 3
    size_b = max(y for _, y in course) + 3
    return level_block(size_a, size_b, [], points, directions)


FREESTYLE = [
    # (size_a, size_b, start, [(kind, x, y)])
    (14, 10, (600, 300), [(1, 200, 270), (0, 700, 470), (5, 400, 150), (6, 300, 500), (7, 800, 250)]),
    (16, 10, (700, 320), [(1, 250, 290), (0, 750, 520), (1, 420, 560), (5, 900, 200), (6, 150, 500),
                          (7, 600, 150)]),
    (20, 8, (1100, 250), [(1, 700, 220), (1, 300, 220), (0, 500, 420), (5, 900, 400), (6, 150, 380),
                          (7, 1100, 100)]),
    (16, 12, (900, 400), [(1, 600, 370), (1, 300, 370), (0, 400, 600), (0, 750, 600), (5, 200, 200),
                          (6, 800, 200), (7, 500, 720)]),
    (20, 14, (1000, 500), [(1, 700, 470), (0, 900, 750), (1, 400, 300), (0, 300, 650), (5, 1100, 200),
                           (6, 150, 150), (7, 600, 850), (5, 1150, 800)]),
]


def freestyle_block(spec):
    size_a, size_b, start, objects = spec
    segments = [(kind + 1, x, y) for kind, x, y in objects]
    return level_block(size_a, size_b, segments, [start], [2])


class Bits:
    """MSB-first bit packing; every run starts on a byte boundary."""

    def __init__(self):
        self.data = bytearray()

    def run(self, values, depth):
        acc, count = 0, 0
        for v in values:
            assert 0 <= v < (1 << depth)
            acc = (acc << depth) | v
            count += depth
        pad = (-count) % 8
        acc <<= pad
        self.data += acc.to_bytes((count + pad) // 8, "big") if count else b""


def level_block(size_a, size_b, segments, points, directions):
    assert max(size_a, size_b, len(segments), len(points)) < 128
    bits = Bits()
    bits.data += bytes([size_a, size_b, len(segments), len(points)])
    bits.run([0] * (size_a * size_b), 6)
    for tag, x, y in segments:
        bits.run([tag], 8)
        bits.run([x, y], 12)
    flat = [c for p in points for c in p]
    assert all(0 <= c < 4096 for c in flat)
    bits.run(flat, 12)
    bits.run(directions, 2)
    return bytes(bits.data)


def t_bin():
    blocks = [race_block(c) for c in COURSES] + [freestyle_block(s) for s in FREESTYLE]
    table = bytearray([len(blocks)])
    skip = 0
    for b in blocks:
        table += struct.pack(">h", skip)
        skip += len(b)
    return bytes(table) + b"".join(blocks)


def outline_points(course):
    """The course scaled to a 12-unit box for the track preview."""
    max_x = max(x for x, _ in course)
    max_y = max(y for _, y in course)
    scale = max(max_x - 3, max_y - 3)
    return [((x - 3) * 12 // scale, (y - 3) * 12 // scale) for x, y in course]


# ---------------------------------------------------------------------------------------------
# The heap
# ---------------------------------------------------------------------------------------------
def menu_bin():
    heap = bytearray(HEAP_SIZE)
    # texts: after the rect table, then in the room between the text table and the first scene
    free = [(RECT_TABLE + RECT_ROOM, TEXT_TABLE), (TEXT_TABLE + 2 * 254, min(SCENES))]
    area, pos = 0, free[0][0]
    table = [EMPTY] * 254
    offsets = {}
    for index in sorted(set(TEXTS) | set(SCORES) | set(NAME_ROWS) | set(BUFFERS)):
        data = text_bytes(index)
        if pos + len(data) > free[area][1]:
            area += 1
            pos = free[area][0]
        heap[pos:pos + len(data)] = data
        offsets[index] = pos
        pos += len(data)
    for k in range(254):
        struct.pack_into(">h", heap, TEXT_TABLE + 2 * k, offsets.get(k, offsets[EMPTY]))
    struct.pack_into(">h", heap, TEXT_TABLE, RECT_TABLE)

    for offset, items in SCENES.items():
        end = SCENE_ENDS[SCENE_ENDS.index(offset) + 1]
        data = bytes([len(items)]) + b"".join(bytes(i) for i in items)
        assert offset + len(data) <= end, offset
        assert len(items) * 8 <= RECT_ROOM
        heap[offset:offset + len(data)] = data

    for offset, sheets in LANE_SPRITES:
        data = lane_sprite(sheets)
        heap[offset:offset + len(data)] = data

    for font in FONTS:
        data = font_record(font)
        heap[font[0]:font[0] + len(data)] = data
    assert len(font_record(FONTS[0])) <= 7551 - 7410
    assert len(font_record(FONTS[1])) <= 7701 - 7551
    assert len(font_record(FONTS[2])) <= 7860 - 7701

    pos = 7862
    for t, course in enumerate(COURSES):
        for x, y in outline_points(course):
            heap[pos:pos + 3] = bytes([x, y, 0])
            pos += 3
        struct.pack_into(">h", heap, 8253 + 2 * t, pos - 7862)
    assert pos <= 8253
    return struct.pack(">i", HEAP_SIZE) + bytes(heap)


def tracks_bin():
    return bytes([0, len(TRACK_NAMES)]) + ",".join(TRACK_NAMES).encode()


# ---------------------------------------------------------------------------------------------
# Placeholder images and music
# ---------------------------------------------------------------------------------------------
def png(width, height, pixels):
    """pixels(x, y) gives (r, g, b, a)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw += bytes(pixels(x, y))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def flat(width, height, colour, frames=1):
    """One colour; frames side by side get a darker 1-pixel rim so they can be told apart."""
    frame_w = width // frames
    dark = tuple(c * 3 // 5 for c in colour)

    def pixel(x, y):
        fx = x % frame_w
        rim = frames > 1 and (fx == 0 or fx == frame_w - 1 or y == 0 or y == height - 1)
        return (dark if rim else colour) + (255,)

    return png(width, height, pixel)


def font_png(font, colour):
    _, width, height, pad, _ = font
    bands = font_layout(font)
    band_h = height + 2 * pad
    cells = set()
    for b, band in enumerate(bands):
        x = 0
        for c, w in band:
            top = pad + (3 if c in LETTERS_LOWER else 0) + (height - 2 if c in ".,:" else 0)
            cells.update({(xx, yy) for xx in range(x, x + w) for yy in range(b * band_h + top,
                                                                             b * band_h + pad + height)})
            x += w + 1
    img_w = max(sum(w + 1 for _, w in band) for band in bands)
    return png(img_w, band_h * len(bands), lambda x, y: colour + (255,) if (x, y) in cells else (0, 0, 0, 0))


IMAGES = {
    "Md": (120, 80, (250, 200, 60), 1), "Mb": (176, 110, (40, 120, 220), 1), "Mi": (176, 40, (90, 200, 240), 1),
    "Me": (16, 8, (255, 140, 0), 2), "Ma": (48, 10, (230, 200, 40), 3), "Mc": (20, 10, (255, 90, 90), 2),
    "Mf": (24, 20, (220, 80, 80), 1), "Mg": (24, 20, (230, 210, 70), 1), "Mh": (24, 20, (80, 200, 110), 1),
    "P2": (40, 9, (235, 245, 255), 4), "radar": (80, 20, (255, 60, 160), 4),
    "E-0": (62, 40, (160, 110, 60), 1), "E-1": (62, 40, (140, 90, 50), 1), "E-5": (17, 27, (250, 250, 80), 1),
    "E-6": (17, 27, (255, 120, 200), 1), "E-7": (17, 27, (120, 255, 200), 1), "O-6": (8, 8, (255, 110, 0), 1),
    "O-1": (12, 16, (255, 40, 40), 1), "O-4": (10, 10, (250, 250, 250), 1), "O-7": (8, 8, (255, 255, 255), 1),
    "O-8": (48, 16, (40, 220, 40), 4), "SelArrow": (18, 6, (255, 200, 0), 2), "InfoArrow": (18, 6, (255, 255, 255), 2),
    "Sa0": (32, 40, (230, 50, 50), 1), "Sa1": (32, 40, (150, 30, 30), 1),
    "Sb0": (32, 40, (240, 220, 40), 1), "Sb1": (32, 40, (170, 150, 20), 1),
    "Sc0": (32, 40, (60, 210, 90), 1), "Sc1": (32, 40, (30, 140, 60), 1), "Sc2": (32, 40, (120, 250, 150), 1),
    "bckgrd": (176, 220, (10, 60, 120), 1), "splash": (60, 40, (200, 240, 255), 1),
}


def water_png():
    """2x3 tiles of 64x64, each tile its own shade."""
    shades = [(20, 90, 170), (25, 100, 180), (18, 85, 160), (28, 105, 185), (22, 95, 175), (16, 80, 155)]
    return png(128, 192, lambda x, y: shades[(y // 64) * 2 + x // 64] + (255,))


def midi():
    track = (b"\x00\xff\x51\x03\x07\xa1\x20"  # tempo
             b"\x60\xff\x2f\x00")  # end of track after one beat of silence
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"menu.bin": menu_bin(), "t.bin": t_bin(), "tracks.bin": tracks_bin(), "B.png": water_png()}
    for name, (w, h, colour, frames) in IMAGES.items():
        files[name + ".png"] = flat(w, h, colour, frames)
    for k, font in enumerate(FONTS):
        files["Font%d.png" % (k + 1)] = font_png(font, FONT_COLOURS[k])
    for name in ("Wa", "Wb", "Wc", "Wd"):
        files[name + ".bin"] = midi()
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
