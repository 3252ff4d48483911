#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources: packs /0 to /11, /gameloft.png and
the promo entry /dataIGP.

Inputs: tools/text.txt (one line per text id: "id<TAB>text"; "part:id<TAB>text" overrides an id
in one text part: 0 at start-up, 1 in the menus, 2 in play) and tools/charts.txt (see its header).
The art is blank: plain filled frames in a few flat colours, font glyphs as plain blocks.
Formats (big-endian, as DataInputStream reads them):
  pack          int count, then per entry: int length, the bytes
  typed array   byte type (2 short[], 3 int[]), int count, the elements (readPackObject)
  text part     short count, then count readUTF strings
  sprite sheet  as SpriteSheet.load reads it (flags, frames, palettes, animations)
  note chart    u16 little-endian value count, then variable-length values: triples of
                time (delta from the previous triple), lane, duration
"""
import os
import struct
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(TOOLS, '..', 'src', 'main', 'resources')


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def pack(entries):
    return be('i', len(entries)) + b''.join(be('i', len(e)) + e for e in entries)


def array(kind, values):
    return be('bi', kind, len(values)) + be('hi'[kind - 2] * len(values), *values)


def F(w, h, ox=0, oy=0, c=1, values=(), gap=0, edge=0):
    """A frame: w x h pixels of colour index c (the last gap columns transparent, the edge
    columns before them colour c + 1), drawn at (x + ox, y + oy); values are read by
    getFrameValue."""
    head = be('BBbbbB', w, h, ox, oy, 0, len(values)) + be('h' * len(values), *values)
    return head + (bytes([c]) * (w - gap - edge) + bytes([c + 1]) * edge + bytes(gap)) * h


def sheet(frames, palettes, anims=()):
    """Flag 0x1000000 lets loadSpriteSheet prebuild the images; palettes are lists of RGB for
    colour indices 1..n; anims are lists of (frame, ticks) steps, ticks >= 1."""
    b = be('ih', 0x1000000, len(frames)) + b''.join(frames) + be('B', len(palettes))
    for p in palettes:
        b += be('B', len(p) + 1) + be('I' * (len(p) + 1), 0, *[0xFF000000 | c for c in p])
    b += be('h', len(anims))
    for a in anims:
        b += be('B', len(a)) + b''.join(be('hB', f, t) for f, t in a)
    return b


def glyphs(classify):
    """Glyph table: count 256, then (frame, 0) per character code."""
    return array(2, [256] + [v for c in range(256) for v in (classify(chr(c)), 0)])


def text_glyph(ch):
    # 0 space, 1 capital/digit/symbol, 2 small letter, 3 small letter with a descender,
    # 4 narrow tall, 5 dot, 6 comma, 7 dash, 8 colon
    if ch <= ' ' or ch > '~':
        return 0
    for frame, chars in ((3, 'gjpqy'), (4, "il!|'"), (5, '.'), (6, ',;'), (7, '-_'), (8, ':')):
        if ch in chars:
            return frame
    return 2 if ch.islower() else 1


def hud_glyph(ch):
    return 0 if ch <= ' ' or ch > '~' else 1 if ch.isdigit() else 2 if ch in ',.' else 3


# text font: ascent 7, descent 2, line spacing 1 (frame 0 values -7, 2, 3), 5 px advance;
# palettes are the text styles 0-6; a dark right edge keeps light text readable on white
TEXT_FONT = sheet([F(3, 0, values=(-7, 2, 3)), F(5, 7, 0, -7, gap=1, edge=1), F(5, 5, 0, -5, gap=1, edge=1),
                   F(5, 7, 0, -5, gap=1, edge=1), F(2, 7, 0, -7, gap=1), F(2, 1, 0, -1, gap=1),
                   F(2, 2, 0, -1, gap=1), F(4, 1, 0, -3, gap=1, edge=1), F(2, 5, 0, -5, gap=1)],
                  [[c, 0x202020] for c in (0xFFFFFF, 0xFFE040, 0x808080, 0x60D0FF, 0x60FF60, 0xFFA040, 0xFF4040)])
# HUD font (score digits): ascent 5, descent 1, spacing 1; the game adds 1 px between characters
HUD_FONT = sheet([F(2, 0, values=(-5, 1, 2)), F(3, 5, 0, -5), F(1, 2, 0, -1), F(3, 5, 0, -5)], [[0xFFFFFF]])

# /2: play sheets
HUD = sheet([F(24, 8, 0, 1, 1)]                                    # 0 score box, at (4,3)
            + [F(48, 6, 30, 2, c) for c in (3, 4, 5, 6)]             # 1-4 crowd meter by mood, at (3,3)
            + [F(1, 1, 0, 0, 2)] * 3                                # 5-7 unused
            + [F(3, 10, 30, 0, 7), F(27, 10, -1, 0, 2),            # 8 meter marker, 9 score frame
               F(38, 10, -38, 0, 2), F(16, 3, 0, 0, 8),            # 10 energy frame at (W,2), 11 at (110,15)
               F(3, 4, 0, -4, 7)],                                  # 12 song progress marker (4 < 54)
            [[0x202040, 0xA0A0C0, 0xE03030, 0xF09030, 0xF0E040, 0x40D040, 0xFFFFFF, 0x3060E0]])
SHARED = [0xFFFFFF, 0xF0E040, 0x60D0FF, 0xF09030, 0xE03030]
NOTES = sheet([F(9, 5, -4, -2, 1), F(13, 3, -6, -1, 2),             # 0 note head, 1 receptor
               F(7, 7, -3, -3, 3), F(13, 9, -6, -4, 3)]             # 2, 3 flashes
              + [F(15, 3, -7, -9, c) for c in (4, 5, 6, 7)]         # 4-7 perfect, early, late, miss
              + [F(5, 5, -2, -2, 1), F(7, 7, -3, -3, 1), F(15, 7, -7, -3, 4), F(11, 5, -5, -2, 4)]
              + [F(3, 3, -1, -1, 3)] * 6 + [F(1, 1, 0, 0, 0)]       # 12-17 spare, 18 empty
              + [F(3, 3, x, y, 3) for x, y in ((-1, -3), (1, -1), (-1, 1), (-3, -1))],  # 19-22 sparkles
              [[a, b] + SHARED for a, b in ((0x40E040, 0x207020), (0xE04040, 0x702020),
                                           (0x4080F0, 0x204078), (0xF0C020, 0x786010))],
              [[(3, 2), (2, 2)], [(4, 3), (2, 2)], [(5, 3), (2, 2)], [(6, 3), (2, 2)], [(7, 4)], [(18, 1)],
               [(2, 1), (3, 1)], [(8, 4), (9, 4)], [(10, 2), (11, 2), (10, 2)]])
# hold bodies: 0 the middle lane at (W/2, H-76), 1 a side lane at (W,H) or mirrored at (0,H);
# 2 + segment: the tail caps; a palette per body state
HOLDS = sheet([F(6, 76, -3, 0), F(8, 76, -28, -76)]
              + [F(3 + i // 10 * 2, 3, -1 - i // 10, -1) for i in range(40)],
              [[c] for c in (0x208020, 0x60F060, 0x802020, 0xF06060, 0x204080, 0x60A0F0, 0x606060, 0xF0C020)])
EFFECTS = sheet([F(24, 12, -24, -12, 1), F(24, 12, -24, -24, 2), F(12, 24, -12, -24, 3), F(12, 24, -36, -24, 4)],
                [[0xF0F0F0, 0xC0C0F0, 0xF0C0C0, 0xC0F0C0]],
                [[(0, 3), (1, 3)], [(2, 3), (3, 3)], [(1, 3), (0, 3)], [(3, 3), (2, 3)]])
SIDES = sheet([F(6, 68, -6, -68, 1), F(4, 40, -10, -40, 2)], [[0x5050A0, 0x8080D0], [0x30C030, 0x80F080]])
DROPS = sheet([F(24, 5, 0, 0, c) for c in (1, 2, 3, 4)], [[0x40F040, 0x80F080, 0x20A020, 0xC0F0C0]],
              [[(0, 2), (1, 2), (2, 2), (3, 2)]])
ENERGY = sheet([F(32, 6, -36, 2, c) for c in (1, 2, 3)], [[0xF0F060, 0xFFFFFF, 0xF0A020]],
               [[(0, 1), (1, 1), (2, 1), (1, 1)], [(1, 2), (2, 2)]])
MARKERS = sheet([F(20, 8, -10, -4, c) for c in (1, 2, 3, 4)], [[0xF06060, 0xF0A0A0, 0x60A0F0, 0xA0C0F0]],
                [[(0, 3), (1, 3)], [(2, 3), (3, 3)]])

# /3: balance tables, venue backgrounds and decorations. Balance table values:
# [0] starting crowd meter %, [1] meter gain on a perfect hit, [2] gain on an early or late hit,
# [3] loss on a miss, [4] loss on a wrong press (all in %; no code reads [5]-[13]),
# [14], [15] crowd meter thresholds in % between the moods
BALANCE = [array(3, [50, 3, 2, 5, 2] + [0] * 9 + [40, 80]), array(3, [50, 2, 1, 7, 3] + [0] * 9 + [40, 80])]
VENUE = [sheet([F(128, 128)] + [F(1, 1)] * 3, [[c]]) for c in (0x101838, 0x281030)]
DECOR = sheet([F(16, 8, 0, 0, 1), F(16, 8, 0, 1, 2)] * 2, [[0x404878, 0x505888]])
CROWD = sheet([F(24, 14, -24, -14, 1), F(24, 16, -24, -16, 1), F(16, 22, -16, -22, 2), F(16, 24, -16, -24, 2)],
              [[0x303050, 0x404060]])
SPEAKERS = sheet([F(10, 30, -10, -30), F(10, 32, -10, -32)], [[0x505070]])

# /11: menu sheets. Backdrop halves: /11 1 frame 1 at (0,0) and /11 0 frame 0 at (64,0).
# /11 1 and /11 4: 0 row height (12), 2 list row highlight, 3 answer box at (42,y);
# 1 is the left backdrop half in /11 1 and the menu highlight bar in /11 4.
BACKDROP = sheet([F(64, 56)], [[0x503070]])
CURSORS = sheet([F(16, 12), F(64, 56, 0, 0, 2), F(128, 20, 0, 0, 3), F(44, 12)], [[0x6040A0, 0x402060, 0x7050B0]])
CURSORS2 = sheet([F(16, 12), F(128, 13, 0, 0, 2), F(128, 20, 0, 0, 2), F(44, 12)], [[0x6040A0, 0x7050B0]])
NAVBAR = sheet([F(7, 4, -3, -2), F(7, 4, -3, -2), F(16, 8, 0, 0, 2), F(16, 8, 0, 0, 3), F(16, 8, 0, 0, 4),
                F(16, 8, 0, 0, 5), F(4, 7, -2, -3), F(4, 7, -2, -3), F(7, 4, -3, -3), F(7, 4, -3, -1),
                F(4, 7, -3, -3), F(4, 7, -1, -3)],   # 0, 1 up/down, 2-5 soft keys, 6, 7 left/right, 8-11 moved
               [[0xFFFFFF, 0x40C040, 0xC04040, 0xE0C040, 0x4080E0]],
               [[(0, 5), (8, 5)], [(1, 5), (9, 5)], [(6, 5), (10, 5)], [(7, 5), (11, 5)]])
STARS = sheet([F(6, 6, 0, 0, c) for c in (1, 2, 3)], [[0xF0D020, 0xA08820, 0xFFFFFF]], [[(0, 6), (2, 2)], [(1, 8)]])
PORTRAITS = [sheet([F(56, 56, -56, -56)], [[c]]) for c in (0xC08040, 0x40A0C0)]
AWARD = sheet([F(20, 20)], [[0xF0C020], [0x505050], [0xC0C0D0], [0xC07030]])


def utf_list(items):
    return be('B', len(items)) + b''.join(be('H', len(t)) + t.encode('utf-8') for t in items)


# /dataIGP, the promo entry PromoLoader reads: a format byte (skipped), five string lists
# (ubyte count, writeUTF strings): a title per category slot 0-8, promo category codes,
# what's new, best sellers, extra games; then slot 7 and slot 8 flags and a trailing byte
PROMO = (be('B', 1) + utf_list(['Top games', 'Offers', '', 'Offers', "What's new", 'Best sellers', 'More games',
                                'More games', 'Online']) + utf_list(['TOP'])
         + utf_list(['Sample game 1', 'Sample game 2']) + utf_list(['Sample game 3']) + utf_list([]) + be('BBB', 0, 1, 0))


def text_part(path, part):
    texts = {}
    for line in open(path, encoding='ascii').read().splitlines():
        if line:
            i, s = line.split('\t', 1)
            if ':' in i:  # "part:id" overrides the id in that part only
                p, i = i.split(':')
                if int(p) != part:
                    continue
            texts[int(i)] = s.encode('ascii')
    return be('h', len(texts)) + b''.join(be('H', len(texts[i])) + texts[i] for i in range(len(texts)))


def varint(v):
    b = [v & 0x7F]
    while v > 0x7F:
        v >>= 7
        b.insert(0, 0x80 | v & 0x7F)
    return bytes(b)


def charts(path):
    out = []
    for line in open(path, encoding='ascii').read().splitlines():
        f = line.split('#')[0].split()
        if f and f[0] == 'chart':
            assert int(f[1]) == len(out)
            out.append([])
        elif f:
            out[-1].append([int(x) for x in f])
    data = []
    for notes in out:
        values, last = b'', 0
        for t, lane, d in notes:
            assert t >= last
            values += varint(t - last) + varint(lane) + varint(d)
            last = t
        data.append(struct.pack('<H', 3 * len(notes)) + values)
    return data


def midi(n):
    ev = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0' + bytes([n * 8])   # 120 bpm, a programme per track
    for k in (0, 4, 7, 12, 7, 4, 0, -5):
        key = 60 + n + k
        ev += bytes([0, 0x90, key, 96, 96, 0x80, key, 0])          # a quarter note each
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + be('ihhh', 6, 0, 1, 96) + b'MTrk' + be('i', len(ev)) + ev


def png(w, h, rgb):
    def chunk(kind, data):
        return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    text = [text_part(os.path.join(TOOLS, 'text.txt'), part) for part in range(3)]
    packs = {
        1: text + [TEXT_FONT, glyphs(text_glyph), HUD_FONT, glyphs(hud_glyph)],
        2: [HUD, NOTES, HOLDS, EFFECTS, SIDES, DROPS, ENERGY, MARKERS],
        3: BALANCE + VENUE + [DECOR] * 3 + [CROWD, SPEAKERS],
        10: charts(os.path.join(TOOLS, 'charts.txt')),
        11: [BACKDROP, CURSORS, NAVBAR, STARS, CURSORS2] + PORTRAITS + [AWARD] * 5,
    }
    for n in range(6):
        packs[4 + n] = [midi(n)]
    # index pack: one entry per pack /0../11 holding that pack's entry count
    packs[0] = [be('i', len(packs.get(n, ())) if n else 12) for n in range(12)]
    os.makedirs(OUT, exist_ok=True)
    for n, entries in packs.items():
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(pack(entries))
    with open(os.path.join(OUT, 'gameloft.png'), 'wb') as f:
        f.write(png(64, 32, (0x30, 0x30, 0x60)))
    with open(os.path.join(OUT, 'dataIGP'), 'wb') as f:
        f.write(PROMO)


if __name__ == '__main__':
    main()
