#!/usr/bin/env python3
"""Writes the game's placeholder resources: src/main/resources/pack1..pack4.

Plain stand-ins for the missing art: flat-colour frames of the right sizes, blank glyphs,
short silent MIDI and the help texts. Formats are the ones ResourceLoader and TileLayer.load
read. Run from the project root: python3 tools/make_resources.py
"""
import struct
import zlib

OUT = "src/main/resources/"


def png(width, height, pixels):
    """pixels(x, y) -> (r, g, b, a); an RGBA PNG."""
    rows = b"".join(b"\0" + b"".join(struct.pack("4B", *pixels(x, y)) for x in range(width))
                    for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def rgba(colour, alpha=255):
    return (colour >> 16 & 255, colour >> 8 & 255, colour & 255, alpha)


def image(width, height, colour):
    return png(width, height, lambda x, y: rgba(colour))


def sprites(frames):
    """frames: (width, height, colour, offset x, offset y, alpha), side by side in one image."""
    head = struct.pack(">h", len(frames))
    x = 0
    spans = []
    for w, h, colour, ox, oy, alpha in frames:
        head += struct.pack(">6h", x, 0, w, h, ox, oy)
        spans.append((x, w, h, colour, alpha))
        x += w

    def pixel(px, py):
        for start, w, h, colour, alpha in spans:
            if start <= px < start + w:
                return rgba(colour, alpha) if py < h else (0, 0, 0, 0)
    return head + png(x, max(f[1] for f in frames), pixel)


def frame(w, h, colour, ox=0, oy=0):
    return (w, h, colour, ox, oy, 255)


def packed(v):
    return bytes([v]) if v < 255 else b"\xff" + struct.pack(">H", v)


def signed(v):
    return struct.pack(">b", v) if -128 < v < 128 else b"\x80" + struct.pack(">h", v)


def tile_layer(layers, animations):
    """layers: {layer: [(sprite, x, y)]}; animations: [[(layer, ms)]], frames at 0,0 unflipped."""
    out = b"\0" + struct.pack(">H", len(animations))
    out += b"".join(packed(len(a)) for a in animations) + b"".join(signed(0) for a in animations)
    frames = [f for a in animations for f in a]
    out += b"".join(packed(ms) for layer, ms in frames)
    out += b"".join(packed(layer) for layer, ms in frames) + signed(0) * len(frames) * 2
    count = max(layers) + 1
    cells = [c for n in range(count) for c in layers.get(n, [])]
    out += struct.pack(">H", count) + b"".join(packed(len(layers.get(n, []))) for n in range(count))
    out += packed(0) * ((len(cells) + 3) // 4)
    out += b"".join(packed(s) for s, x, y in cells) + b"".join(signed(x) for s, x, y in cells)
    out += b"".join(signed(y) for s, x, y in cells)
    return out + packed(0) * count + struct.pack(">H", 0)


def midi(ticks):
    """Silence lasting ticks (96 to a beat at 120 bpm)."""
    delta = bytes([0x80 | ticks >> 7, ticks & 127]) if ticks > 127 else bytes([ticks])
    track = delta + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def texts(items):
    out = struct.pack(">h", len(items))
    for t in items:
        data = t.encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


def pack(number, entries):
    """entries: {index: (type, data)}; missing indexes are empty."""
    count = max(entries) + 1
    items = [entries.get(i, (0, b"")) for i in range(count)]
    head = struct.pack(">h", count) + b"".join(struct.pack(">bi", t, len(d)) for t, d in items)
    with open(OUT + "pack%d" % number, "wb") as f:
        f.write(head + b"".join(d for t, d in items))


GEMS = [0xd02020, 0xe0c020, 0x20a030, 0x2050d0, 0x9030b0]
LABELS = [0xff8080, 0x80ff80, 0x8080ff, 0xffff80, 0x40c040, 0x606060, 0x40c0c0, 0x606060,
          0xc08040, 0x80c0ff, 0xc0ff80, 0x40a0a0, 0xa04040, 0xffffff]

pack(1, {
    0: (0, tile_layer({1: [(0, 0, 0)], 3: [(1, 0, 0)]}, [])),
    1: (0, tile_layer(dict([(n, [(n, 0, 0)]) for n in range(7)] + [(10, [(7, 0, 0)])]), [])),
    2: (0, sprites([frame(31, 36, 0xf0f040), frame(31, 36, 0x40f0f0)])),
    3: (0, sprites([frame(42, 46, c) for c in GEMS])),
    5: (0, sprites([frame(60, 60, 0x20a020), frame(60, 60, 0x2040c0), frame(60, 60, 0xc02020),
                    frame(50, 50, 0x60f060, 5, 5), frame(50, 50, 0x6080ff, 5, 5),
                    frame(50, 50, 0xff6060, 5, 5), frame(60, 60, 0xffff00), frame(38, 38, 0x909090)])),
    8: (0, image(640, 360, 0x1a401a)),
    10: (0, image(200, 100, 0xe08020)),
    12: (0, image(640, 360, 0x102050)),
})

menu_layers = {0: [(0, 0, 0)], 62: [(5, 0, 0)]}
for i in range(4):
    menu_layers[45 + i] = [(1 + i, 0, 0)]
for n, layer in enumerate(list(range(49, 62)) + [63]):
    menu_layers[layer] = [(6 + n, 21, 69)]
pack(2, {
    0: (0, tile_layer(menu_layers, [[(62, 100), (45 + i, 100)] for i in range(4)])),
    1: (0, tile_layer({0: [(0, 0, 0)], 1: [(1, 0, 0)], 2: [(2, 0, 0)]},
                      [[(0, 100)], [(0, 100)], [(2, 100), (0, 100)], [(1, 100), (0, 100)]])),
    2: (0, sprites([frame(640, 360, 0x302040)] + [frame(162, 162, c) for c in
                   (0x804020, 0x208040, 0x204080, 0x802060, 0xf0e060)] + [frame(120, 24, c) for c in LABELS])),
    3: (0, sprites([frame(80, 80, 0x808080), frame(80, 80, 0x30c030), frame(80, 80, 0xc03030)])),
    6: (0, texts([
        "Your rank could not be fetched. Please try again later.",
        "Get the full game with more levels?",
        "Submit your score to the world rankings?",
        "Bonus gem! Tap a column to drop it in.",
        "The rankings can not be loaded now.",
        "Tap to go on.",
        "Bonus sweep! Tap a column to clear it.",
        "~About^FruitHunt^Version #^A tile matching game for touch screens.^"
        "Scores can be sent to the world rankings.",
        "Do you want to leave the game?",
        "Do you want to quit this game?",
        "~Scoring^Each gem of a cleared group is worth 5 points. A lone gem scores nothing. "
        "Clear three groups of the same size in a row for a bonus. From 500 points a fourth "
        "fruit joins the board, from 1000 a fifth. When no gem has a neighbour of its colour "
        "the game is over: retry, or submit your score.",
        "~How to play^Tap a gem that touches gems of its colour to clear the whole group. "
        "The gems above fall down, empty columns close up and new gems come in from the left. "
        "Keep clearing for as long as there are moves.",
    ])),
})

effect_layers = dict([(t, [(t, 0, 0)]) for t in range(6)] + [(6, [(11, 0, 0)]), (7, [(12, 0, 0)])])
effect_layers.update({54: [(6, 0, 0), (7, 0, 149), (8, 271, 149)], 57: [(9, 0, 149)],
                      59: [(9, 271, 149)], 88: [(10, 0, 0)]})
pack(3, {
    0: (0, tile_layer(effect_layers, [[(t, 100), (5, 100)] for t in range(5)] + [[]]
                      + [[(6, 100), (5, 100)]] + [[(t, 100)] for t in range(5)] + [[(7, 100)]])),
    1: (0, sprites([frame(42, 46, c) for c in GEMS] + [
        frame(42, 46, 0xffffff), frame(316, 184, 0x303030), frame(45, 35, 0x30c030),
        frame(45, 35, 0x3060e0), frame(45, 35, 0xffff00),
        frame(316, 184, 0x203060), frame(42, 46, 0xff9020), frame(640, 30, 0xd0a020)])),
    2: (0, midi(96)), 3: (0, midi(96)), 4: (0, midi(96)), 5: (0, midi(96)),
    7: (0, midi(384)),
})

glyphs = sprites([(12, 20, 0, 0, 0, 0)] * 96)
pack(4, dict((i, (0, glyphs)) for i in range(5)))
