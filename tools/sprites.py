# Makes the placeholder art in src/main/resources: spr_s60.dat (sprite table for DeviceImage.initSprites),
# one single-colour PNG strip per sprite id 0..94 (cells of cellW x cellH, left to right) and a short 1.mid.
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# (file name, cell width, cell height, frames), in SPR_* id order 0..94
SPRITES = [
    ('nums', 5, 9, 11), ('arrow', 9, 9, 1), ('bbody', 47, 74, 1),
    ('bg_1_0', 176, 32, 1), ('bg_1_1', 176, 64, 1), ('bg_2_0', 176, 32, 1), ('bg_2_1', 176, 64, 1),
    ('bg_3_1', 176, 64, 1), ('bg_4_1', 176, 64, 1),
    ('bhand', 24, 26, 4), ('bhead', 29, 24, 3), ('bhit', 29, 30, 3), ('body', 23, 20, 10),
    ('boss1', 38, 41, 6), ('bring', 8, 8, 1), ('bullet', 13, 4, 1), ('bullet2', 13, 4, 1),
    ('bullet3', 13, 4, 1), ('bullettimeicon', 5, 8, 1), ('cannonball', 8, 8, 1), ('char', 16, 16, 1),
    ('crate', 16, 16, 1), ('clock', 9, 9, 1), ('debris', 8, 8, 4), ('dom', 8, 8, 3), ('egg', 14, 16, 3),
    ('enemy_bullet', 6, 6, 1), ('enemy_granade', 8, 8, 1), ('expl_green', 16, 16, 4),
    ('expl_red', 16, 16, 4), ('enemyfire', 8, 6, 8), ('flags', 16, 20, 4), ('flyingaliens', 20, 16, 6),
    ('flyingrobot', 20, 16, 6), ('freezer', 16, 24, 2), ('gameover', 16, 16, 1), ('granade', 8, 8, 1),
    ('gun', 8, 8, 2), ('gunfire', 8, 8, 6)]
SPRITES += [('h%02d' % i, 12, 12, 2) for i in range(1, 10)]
SPRITES += [('h%02d' % i, 12, 12, 1) for i in range(10, 19)]
SPRITES += [
    ('health', 44, 7, 1), ('heavyunit', 28, 28, 4), ('heli', 32, 16, 1), ('helib', 24, 4, 2),
    ('lightenemy', 20, 20, 4), ('linefx', 20, 1, 1), ('mbody', 25, 18, 8), ('menu_arrow', 7, 9, 2),
    ('menu_bg', 176, 204, 1), ('menulogo', 150, 40, 1), ('mlegs', 23, 14, 4), ('mtiles', 16, 16, 1),
    ('pads', 32, 13, 4), ('portraits', 16, 16, 1), ('powerups', 12, 12, 10), ('pressanykey', 90, 12, 1),
    ('quad', 6, 6, 1), ('ready', 16, 16, 1), ('rocket', 8, 8, 2), ('rollingenemy', 16, 16, 8),
    ('sat', 24, 16, 3), ('sat_shot', 8, 8, 6), ('scoreboard', 52, 13, 2), ('select', 150, 17, 1),
    ('select2', 16, 16, 1), ('shield', 6, 6, 1), ('smoke', 8, 6, 4), ('snow', 3, 3, 2),
    ('spawn', 12, 16, 1), ('splash', 16, 16, 1), ('stationarygun', 16, 16, 4),
    ('t_1', 16, 16, 12), ('t_2', 16, 16, 12), ('t_3', 16, 16, 12), ('t_4', 16, 16, 12),
    ('tooltips', 9, 9, 1), ('waterdrop', 1, 7, 1), ('weapon_selected', 18, 2, 1)]
assert len(SPRITES) == 95


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(width, height, rgb):
    rows = (b'\x00' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


table = bytearray([1])  # version byte (ignored by the loader)
for i, (name, w, h, frames) in enumerate(SPRITES):
    fname = (name + '.png').encode('ascii')
    # no extra entries: the frames are the cells of one image
    table += struct.pack('>H', len(fname)) + fname + struct.pack('>BBb', w, h, 0)
    # a different colour per sprite (67 is odd, so the red value alone differs for every id)
    colour = ((i * 67 + 40) % 256, (i * 151 + 90) % 256, (i * 211 + 160) % 256)
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(png(w * frames, h, colour))
with open(os.path.join(OUT, 'spr_s60.dat'), 'wb') as f:
    f.write(table)

# type-0 MIDI file, one track: tempo, piano, C E G C (a quarter note each, 96 ticks per quarter)
track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'
for note in (60, 64, 67, 72):
    track += bytes([0, 0x90, note, 100, 96, 0x80, note, 0])
track += b'\x00\xff\x2f\x00'
with open(os.path.join(OUT, '1.mid'), 'wb') as f:
    f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
