#!/usr/bin/env python3
"""Writes the game's data banks ar0, q0 and s0 from the tables beside this script.

    python3 banks.py OUTDIR

A bank file is N little-endian u32 block sizes, then the N blocks back to back (ResourceReader).
All values inside the blocks are little-endian too. The layouts are the readers' (GameState.load*,
GameData.loadExpTable / loadQuests / loadMonsterStats, TileMap.loadCodes, Sprite.loadData, IndexedImage).
What the tables leave out follows the rules written here, next to the block they fill.
"""
import colorsys
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def rows(name):
    """The table's rows: lines split on blanks, '#' comments and blank lines left out."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [line.split('#')[0].split() for line in f if line.split('#')[0].strip()]


def s8(*v):
    return struct.pack('<%db' % len(v), *v)


def u8(*v):
    return struct.pack('<%dB' % len(v), *v)


def s16(*v):
    return struct.pack('<%dh' % len(v), *v)


def byte_matrix(m):
    return u8(len(m), len(m[0]) if m else 0) + b''.join(s8(*r) for r in m)


def short_matrix(m):
    return u8(len(m), len(m[0]) if m else 0) + b''.join(s16(*r) for r in m)


def byte_array(a):
    return u8(len(a), 0) + s8(*a)


def short_array(a):
    return u8(len(a), 0) + s16(*a)


def write_bank(path, blocks):
    with open(path, 'wb') as f:
        f.write(struct.pack('<%dI' % len(blocks), *[len(b) for b in blocks]))
        for b in blocks:
            f.write(b)


# Monsters that the monster pick offers only after a story point (ItemMenuScreen.runLoadStep); they
# are the bosses (record flag bit 3: boss music and drops).
LATE_MONSTERS = (35, 15, 51, 52, 65, 44)
# Entries per shop stock list (TileMap.slotSizes).
SLOT_SIZES = (14, 15, 17, 17, 17, 17, 12, 33, 13, 27)


def ar_bank():
    blocks = [b''] * 38
    # 0-13: the boards
    board, n = None, -1
    for r in rows('boards.txt'):
        if r[0] == 'board':
            n = int(r[1])
            board = []
            blocks[n] = board
        else:
            board.append([{'.': -1, 'X': 18}[c] for c in r[0]])
    for i in range(14):
        blocks[i] = byte_matrix(blocks[i])
    # 14: the monster pick roster, {monster, -1 = offered by level window, else after a story point}
    blocks[14] = byte_matrix([[k, 0 if k in LATE_MONSTERS else -1] for k in range(72)])
    # 15: GameState.expNeeded[level], total experience to pass a level: 25 * level * (level + 1)
    blocks[15] = u8(51, 0) + struct.pack('<51i', *[25 * l * (l + 1) for l in range(51)])
    # 16: GameState.spellUnlocks, 17 spells per class {spell, level}: class c learns spell 17c + i at
    # level 1 + 3i (its first one at the start)
    blocks[16] = short_matrix([[c * 17 + i, 1 + 3 * i] for c in range(4) for i in range(17)])
    # 17: ItemEffects.spellTable, spells 0-132 {cost in the 5 gem colours, cooldown of the hero, of the
    # monster}: spell s costs 4 + s / 20 of colour s % 5, odd spells 2 more of colour (s + 1) % 5;
    # no cooldown
    spells = []
    for s in range(133):
        cost = [0] * 5
        cost[s % 5] = 4 + s // 20
        if s % 2:
            cost[(s + 1) % 5] = 2
        spells.append(cost + [0, 0])
    blocks[17] = byte_matrix(spells)
    # 18-25: the item kinds, one array per column of items.txt
    items = [[int(v) for v in r[:8]] + [[int(c) for c in r[8]]] for r in rows('items.txt')]
    blocks[18] = short_array([r[1] for r in items])
    blocks[19] = short_array([r[2] for r in items])
    blocks[20] = byte_array([r[3] for r in items])
    blocks[21] = byte_array([r[4] for r in items])
    blocks[22] = byte_array([r[5] for r in items])
    blocks[23] = byte_array([r[6] for r in items])
    blocks[24] = byte_array([r[7] for r in items])
    blocks[25] = byte_matrix([r[8] for r in items])
    # 26-36: not read by any code; empty arrays
    for i in range(26, 37):
        blocks[i] = u8(0, 0)
    # 37: shop stock {kind, level, variant, chance}
    codes = []
    for r in rows('shops.txt'):
        lst, count, chance, kinds = int(r[0]), int(r[1]), int(r[2]), [int(k) for k in r[3:]]
        assert count == SLOT_SIZES[lst], 'shops.txt: list %d needs %d entries' % (lst, SLOT_SIZES[lst])
        codes += [s16(kinds[j % len(kinds)], 9, 9, chance) for j in range(count)]
    blocks[37] = u8(len(codes), 0) + b''.join(codes)
    return blocks


def item(code):
    kind, level, variant = [int(v) for v in code.split('.')]
    return kind, level, variant


def q_bank():
    blocks = [b''] * 73
    # 0: the quest table, entries in record order
    quests = {}
    for r in rows('quests.txt'):
        entry, notice, xp, gold = int(r[1]), int(r[3]), int(r[4]), int(r[5])
        pool = [item(c) for c in r[6:]]
        q = u8(0, 0, 0, 0)                                 # scratch, hpBase, atkBase, no sub types
        q += u8(1, 0) + s16(0, 0) + u8(notice, 0, 0, 0)   # one effect, kind 0: its notice
        q += u8(len(pool), 2, 0, 0)                        # groups, outcomes, rewardA, rewardB
        q += b''.join(u8(k, v, l) for k, l, v in pool)     # group {kind, variant, level}
        q += u8(6) + s16(xp) + u8(7) + s16(gold)           # outcomes: 6 experience, 7 gold
        q += u8(0)                                         # no extras
        quests[entry] = q
    assert sorted(quests) == list(range(55)), 'quests.txt needs entries 0-54'
    blocks[0] = u8(55) + b''.join(quests[e] for e in range(55))
    # 1-72: the monsters, 52 bytes each; from its level window lo-hi a monster gets:
    #   stats 1 + lo/5, one more in stat id % 5; life 20 + level * (3 + tier of stat 3), bosses 30 and 4;
    #   20 of each gem colour at most (bosses 25); its level is the hero's +-1 inside lo-hi;
    #   gear of a random kind, level and quality per slot: 0, 1, 4 armour 40%, 2 weapon 100%,
    #   3 off hand 25%, 5 ring 10%; 1 + lo/12 spells (at most 5) among spells 68-131;
    #   no innate skill; experience weight 30 (bosses 60); tier lo/10; flags: a gold drop, bit 3 boss
    gear = ((83, 40), (81, 40), (80, 100), (85, 25), (82, 40), (84, 10))
    for r in rows('monsters.txt'):
        k, lo, hi = int(r[0]), int(r[1]), int(r[2])
        boss = k in LATE_MONSTERS
        stats = [1 + lo // 5 + (1 if j == k % 5 else 0) for j in range(5)]
        spells = [68 + (k * 5 + j) % 64 if j < min(5, 1 + lo // 12) else -1 for j in range(5)]
        m = s8(*stats) + s8(30 if boss else 20, 4 if boss else 3, 0)
        m += s8(*[25 if boss else 20] * 5) + s8(lo, hi, 1, 1)
        m += b''.join(s16(kind + 900 + 9000) + s8(chance) for kind, chance in gear)
        m += s16(*spells) + s8(0, 0, 0) + s16(60 if boss else 30) + s8(lo // 10, 1 | (8 if boss else 0))
        assert len(m) == 52
        blocks[1 + k] = m
    return blocks


PIVOTS = {'tl': (0, 0), 'tr': (1, 0), 'bl': (0, 1), 'br': (1, 1), 'l': (0, .5), 'r': (1, .5), 'c': (.5, .5)}


def argb(colour, sprite_id):
    if colour == '~':   # a colour of its own for each id
        r, g, b = colorsys.hsv_to_rgb((sprite_id * 0.137) % 1, .45, .75)
        return 0xFF000000 | int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)
    v = int(colour, 16)
    return v if len(colour) == 8 else 0xFF000000 | v


def numbers(spec):
    a, _, b = spec.partition('-')
    return range(int(a), int(b or a) + 1)


def sprite_table():
    """{id: (frames [[w, h, argb, pivot]], sequences {s: frame})}"""
    sprites = {}
    for r in rows('sprites.txt'):
        if r[0] == 'seq':
            seqs = sprites[int(r[1])][1]
            for pair in r[2:]:
                s, f = pair.split('=')
                seqs[int(s)] = int(f)
        elif ':' in r[0]:
            ids, frames = r[0].split(':')
            for f in numbers(frames):
                frame = sprites[int(ids)][0][f]
                if r[1] != '-':
                    frame[0], frame[1] = [int(v) for v in r[1].split('x')]
                if r[2] != '-':
                    frame[2] = argb(r[2], int(ids))
                if r[3] != '-':
                    frame[3] = r[3]
        else:
            w, h = [int(v) for v in r[2].split('x')]
            for i in numbers(r[0]):
                if i % 2 == 0:
                    sprites[i] = ([[w, h, argb(r[3], i), r[4]] for _ in range(int(r[1]))], {})
    return sprites


def sprite_blocks(frames, seqs):
    """The descriptor and the image of one sprite: one module and one cell per frame, the modules of
    one colour share a block of the image."""
    colours = sorted(set(f[2] for f in frames))
    size = {c: (max(f[0] for f in frames if f[2] == c), max(f[1] for f in frames if f[2] == c)) for c in colours}
    width = max([min(128, sum(w for w, h in size.values()))] + [w for w, h in size.values()])
    place, x, y, shelf = {}, 0, 0, 0   # shelf packing, tallest blocks first
    for c in sorted(colours, key=lambda c: -size[c][1]):
        w, h = size[c]
        if x + w > width:
            x, y, shelf = 0, y + shelf, 0
        place[c] = (x, y)
        x, shelf = x + w, max(shelf, h)
    height = y + shelf
    pixels = bytearray(width * height)   # palette entry 0 is transparent
    for i, c in enumerate(colours):
        (px, py), (w, h) = place[c], size[c]
        for row in range(py, py + h):
            pixels[row * width + px:row * width + px + w] = bytes([i + 1]) * w
    image = u8(0x21, len(colours) + 1) + struct.pack('<%dI' % (len(colours) + 1), 0, *colours)
    image += struct.pack('<HH', width, height) + bytes(pixels)

    n = len(frames)
    pivots = [[int(v) for v in f[3].split(',')] if ',' in f[3] else
              (round(f[0] * PIVOTS[f[3]][0]), round(f[1] * PIVOTS[f[3]][1])) for f in frames]
    steps = [seqs.get(s, s) for s in range(n)]
    d = s16(0x0082) + u8(n)                                  # bounds present, module y 16 bit; modules
    d += u8(*[place[f[2]][0] for f in frames]) + s16(*[place[f[2]][1] for f in frames])
    d += u8(*[f[0] for f in frames]) + u8(*[f[1] for f in frames])
    d += u8(n) + u8(*[f[0] for f in frames]) + u8(*[f[1] for f in frames])   # frames: bounds
    d += s8(*[p[0] for p in pivots]) + s8(*[p[1] for p in pivots])         # pivots
    d += s16(*[1] * n) + s16(*range(n)) + s8(*[0] * n) + s8(*[0] * n)       # one cell each: module f at 0,0
    d += u8(n) + s8(*[1] * n) + u8(*steps) + s8(*[4] * n)                    # sequence s: one step, 4 ticks
    d += u8(0)
    return d, image


def s_bank():
    blocks = [b''] * 200
    for k, (frames, seqs) in sprite_table().items():
        blocks[k], blocks[k + 1] = sprite_blocks(frames, seqs)
    return blocks


def silent_wav():
    """A placeholder sound: a tenth of a second of silence, 8 kHz 8-bit mono."""
    data = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    write_bank(os.path.join(out, 'ar0'), ar_bank())
    write_bank(os.path.join(out, 'q0'), q_bank())
    write_bank(os.path.join(out, 's0'), s_bank())
    # sounds 0-13 and the music tracks 32768-32773 that TextUtil plays
    for sound in list(range(14)) + list(range(32768, 32774)):
        with open(os.path.join(out, 'sound%d.wav' % sound), 'wb') as f:
            f.write(silent_wav())


if __name__ == '__main__':
    main()
