#!/usr/bin/env python3
# Makes src/main/resources/Enemies.dat (characters, enemy behaviours, AI tables), level1..12.dat (story) and
# skirmish1..4.dat (skirmish maps), then parses every file back as the game reads it and checks the data rules.
"""
Formats mirror the reading code: MovingObject.loadEnemies, InGame.level_load and OObject(DataInputStream, mode).
All numbers are big-endian. Map rows are stored top row first; here row 0 is the bottom (as in currentMap[x][y]).

Usage: python3 tools/levels.py [--show NAME]   (--show prints a map as rows of characters)
"""
import os
import re
import struct
import sys
from collections import deque

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------
# Tiles: the same 12 tiles in every environment (tables helper's layout).
#   '.' empty  'd' 0 back decoration  '_' 1 flat surface  '#' 2 ground fill
#   'a' 3 / 'b' 4 / 'c' 5 rising slope lower / upper / single     'W' 6, 'V' 7 wall fill (non-passable)
#   'x' 8 / 'y' 9 / 'z' 10 falling slope lower / upper / single    '-' 11 one-way platform
TILE = {'.': -1, 'd': 0, '_': 1, '#': 2, 'a': 3, 'b': 4, 'c': 5, 'W': 6, 'V': 7, 'x': 8, 'y': 9, 'z': 10, '-': 11}
NUM_TILES = 12
BLOCKABLE = {1, 2, 3, 4, 5, 8, 9, 10, 11}
MAX_ROWS = 15
SCREEN_CELLS = 11
STORY_ENVS = [0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3]
SKIRMISH_ENVS = [0, 1, 2, 3]

# OObject constants
AM_START, AM_AREA, AM_CROSSX, AM_EVENT = 0, 1, 2, 3
OT_STATIC, OT_SPAWN, OT_ACTIVATOR, OT_ENEMY, OT_SKIRMISH = 0, 1, 2, 3, 4
# static object frames (static_remap = {crate, egg, freezer, arrow, carrier})
CRATE, EGG, FREEZER, ARROW, CARRIER = 0, 1, 2, 3, 4
# event action types and START sub-codes
A_START, A_CAMBACK, A_LOCK, A_CAMTO, A_WALK, A_KILL, A_FRIENDWALK, A_PANEL = 0, 3, 4, 5, 6, 8, 9, 10
ACTION_ARGC = {A_START: 1, A_CAMBACK: 3, A_LOCK: 2, A_CAMTO: 4, A_WALK: 2, A_KILL: 1, A_FRIENDWALK: 3, A_PANEL: 2}
S_OPEN, S_CLOSE, S_DEAD, S_END, S_SPECIAL, S_CLOSEPANEL = 0, 1, 3, 4, 5, 6
# enemy-definition kinds: 0/1 friend, 2 rival, 3..9 enemy agent_type 0..6, 10 toilet boss, 11 Maite
K_FRIEND, K_RIVAL = 1, 2
K_ALIEN, K_ROBOT, K_LIGHT, K_HEAVY, K_ROLLER, K_GUN, K_SAT = 3, 4, 5, 6, 7, 8, 9
K_TOILET, K_MAITE = 10, 11
SIDE_LEFT, SIDE_RIGHT, SIDE_RANDOM = 0, 1, 2
# bonus type ids (remapBonuses proposal: 1..5 weapon frames 0..4, 6..10 frames 5..9) and ammo
BONUS = {'mg': (1, 150), 'laser': (2, 30), 'flame': (3, 120), 'grenade': (4, 15), 'rocket': (5, 10),
         'health': (6, 0), 'invincible': (7, 0), 'quad': (8, 0), 'bullettime': (9, 0), 'life': (10, 0),
         'airstrike': (12, 0), 'walker': (14, 0)}
PICKUP_TYPES = set(range(1, 11))


# ---------------------------------------------------------------------------------------------
# byte writer / reader
class Out:
    def __init__(self):
        self.b = bytearray()

    def s8(self, v):
        assert -128 <= v <= 127, v
        self.b += struct.pack('>b', v)

    def u8(self, v):
        assert 0 <= v <= 255, v
        self.b.append(v)

    def s16(self, v):
        self.b += struct.pack('>h', v)

    def s32(self, v):
        self.b += struct.pack('>i', v)

    def lut(self, vals):
        vals = list(vals or [])
        assert len(vals) <= 127
        self.s8(len(vals))
        for v in vals:
            self.s8(v)


class In:
    def __init__(self, data):
        self.d, self.p = data, 0

    def _take(self, fmt, n):
        if self.p + n > len(self.d):
            raise EOFError('read past end at %d' % self.p)
        v = struct.unpack_from(fmt, self.d, self.p)[0]
        self.p += n
        return v

    def s8(self):
        return self._take('>b', 1)

    def u8(self):
        return self._take('>B', 1)

    def s16(self):
        return self._take('>h', 2)

    def s32(self):
        return self._take('>i', 4)

    def lut(self):  # OObject.readLUT: length <= 0 gives null
        n = self.s8()
        return [self.s8() for _ in range(n)] if n > 0 else None


# ---------------------------------------------------------------------------------------------
# Enemies.dat
# players: life, walk, jump (fixed point px<<10 per 40 ms tick), unused. 0 balanced, 1 fast, 2 tough, 3 rival, 4..8 bots
PLAYERS = [(150, 3200, 14000), (120, 3600, 14400), (200, 2800, 14000), (170, 3300, 14000),
           (140, 3300, 14200), (160, 3100, 14000), (130, 3500, 14300), (180, 3000, 14000), (150, 3400, 14100)]
BOTS_BEHAVIOURS = [0, 1, 2, 0, 1, 2, 0, 1, 2]   # read but not used by the code

# AI rule tables: (conditions, (left, right, stop threshold, jump weight, no-fire)).
# Sensors: 3 not moving, 4 airborne, 5/6 at left/right end of own node, 10 hit, 13 enemy spotted, 17 target firing,
# 20/21 target left/right, 22 target higher, 24 target on own node, 25/26 within fire range / half of it,
# 28/29 facing left/right, 30/31 right/left of the camera, 33 friend in front.
# Shots fly level, 10 px above the feet: an enemy only holds its ground to shoot when it stands as high as its
# target (-22, -23), otherwise it would fire into the step of a slope between them.
PATROL = [((-13, 28), (2, 0, 0, 0, 0)), ((-13, 29), (0, 2, 0, 0, 0)),
          ((-13, 28, 5), (0, 5, 0, 0, 0)), ((-13, 29, 6), (5, 0, 0, 0, 0)),
          ((-13, 30), (6, 0, 0, 0, 0)), ((-13, 31), (0, 6, 0, 0, 0)),
          ((33,), (0, 0, 0, 0, 1))]
AI_WALKER = [((), (0, 0, 1, 0, 0)),
             ((13, 20), (3, 0, 0, 0, 0)), ((13, 21), (0, 3, 0, 0, 0)),          # face and approach the target
             ((13, 26, -22, -23), (0, 0, 9, 0, 0)),                             # close, same height: hold and shoot
             ((13, 26, 20, 29), (12, 0, 0, 0, 0)), ((13, 26, 21, 28), (0, 12, 0, 0, 0)),  # ...but turn to face it
             ((13, 22, -24, -4), (0, 0, 0, 1, 0)),                              # target up on another node: jump
             ((13, 3, -26, -4), (0, 0, 0, 1, 0))] + PATROL                      # blocked while chasing: jump
AI_FLYER = [((), (0, 0, 1, 0, 0)),
            ((13, 20), (3, 0, 0, 0, 0)), ((13, 21), (0, 3, 0, 0, 0)),           # keep sweeping over the target
            ((13, 22, -4), (0, 0, 0, 1, 0))] + PATROL
AI_ROLLER = [((), (0, 0, 1, 0, 0)),
             ((13, 20), (3, 0, 0, 0, 0)), ((13, 21), (0, 3, 0, 0, 0)),          # roll towards the target
             ((13, 25, -22, -23), (0, 0, 9, 0, 0)),                             # in range, same height: stop, open, fire
             ((13, 25, 20, 29), (12, 0, 0, 0, 0)), ((13, 25, 21, 28), (0, 12, 0, 0, 0))] + PATROL
AI_HUNTER = [((), (0, 0, 1, 0, 0)),
             ((13, 20), (4, 0, 0, 0, 0)), ((13, 21), (0, 4, 0, 0, 0)),
             ((13, 26, -22, -23), (0, 0, 6, 0, 0)),
             ((13, 26, 20, 29), (12, 0, 0, 0, 0)), ((13, 26, 21, 28), (0, 12, 0, 0, 0)),
             ((13, 22, -4), (0, 0, 0, 1, 0)),                                   # target higher: jump
             ((13, 3, -26, -4), (0, 0, 0, 1, 0)),
             ((13, 10, 17, -4), (0, 0, 0, 1, 0))] + PATROL                      # hit by a firing target: dodge
AI_TABLES = [AI_WALKER, AI_FLYER, AI_ROLLER, AI_HUNTER]
T_WALK, T_FLY, T_ROLL, T_HUNT = 0, 1, 2, 3

# enemy types 0..6: (smokeShadow, [behaviour 0..4 =
#   (weapon, xMove, yMove, searchPx, firePx, burstMs, pauseMs, life, sameNodeOnly, aiTable)])
# weapons: 8..17 enemy single shots (*_SHORT ~75 px range, *_LONG ~250 px), 18 grenade, 19 satellite bomb.
# For the flying types yMove is the flap frame delay (x20 ms).
ENEMIES = [
    (0, [(8, 2, 5, 200, 70, 500, 1400, 40, 0, T_FLY), (9, 2, 5, 220, 70, 600, 1200, 50, 0, T_FLY),      # 0 flying alien
         (9, 3, 4, 240, 75, 700, 1000, 50, 0, T_FLY), (13, 3, 4, 260, 75, 800, 900, 60, 0, T_FLY),
         (13, 3, 4, 280, 75, 900, 800, 70, 0, T_FLY)]),
    (0, [(10, 2, 6, 220, 130, 500, 1500, 60, 0, T_FLY), (11, 2, 6, 240, 140, 600, 1300, 70, 0, T_FLY),  # 1 flying robot
         (14, 3, 5, 260, 150, 700, 1100, 80, 0, T_FLY), (15, 3, 5, 280, 160, 800, 1000, 90, 0, T_FLY),
         (17, 3, 5, 300, 170, 900, 900, 100, 0, T_FLY)]),
    (2, [(10, 2, 11, 220, 140, 400, 1600, 60, 0, T_WALK), (11, 2, 12, 240, 150, 600, 1300, 70, 0, T_WALK),  # 2 light
         (14, 3, 12, 260, 160, 700, 1100, 80, 0, T_WALK), (15, 3, 13, 280, 170, 900, 900, 90, 0, T_HUNT),
         (17, 3, 13, 300, 180, 1000, 800, 110, 0, T_HUNT)]),
    (2, [(12, 1, 8, 220, 70, 600, 1400, 160, 0, T_WALK), (13, 1, 8, 240, 70, 700, 1200, 180, 0, T_WALK),  # 3 heavy
         (16, 1, 9, 260, 180, 700, 1200, 200, 0, T_WALK), (16, 2, 9, 280, 190, 900, 1000, 230, 0, T_HUNT),
         (17, 2, 9, 300, 200, 1000, 900, 260, 0, T_HUNT)]),
    (2, [(12, 3, 0, 220, 70, 600, 1400, 100, 0, T_ROLL), (13, 3, 0, 240, 70, 700, 1200, 110, 0, T_ROLL),  # 4 rolling
         (14, 4, 0, 260, 150, 700, 1100, 120, 0, T_ROLL), (15, 4, 0, 280, 160, 800, 1000, 140, 0, T_ROLL),
         (15, 5, 0, 300, 170, 900, 900, 160, 0, T_ROLL)]),
    (0, [(14, 0, 0, 200, 160, 600, 1400, 120, 0, T_WALK), (15, 0, 0, 220, 170, 700, 1200, 140, 0, T_WALK),  # 5 gun
         (16, 0, 0, 240, 180, 800, 1100, 160, 0, T_WALK), (17, 0, 0, 260, 190, 900, 1000, 180, 0, T_WALK),
         (17, 0, 0, 280, 200, 1000, 900, 200, 0, T_WALK)]),
    (2, [(19, 0, 0, 250, 250, 300, 1800, 80, 0, T_WALK), (19, 0, 0, 270, 270, 300, 1600, 90, 0, T_WALK),  # 6 satellite
         (19, 0, 0, 290, 290, 400, 1400, 100, 0, T_WALK), (19, 0, 0, 300, 300, 400, 1200, 110, 0, T_WALK),
         (19, 0, 0, 320, 320, 500, 1000, 120, 0, T_WALK)]),
]


def build_enemies():
    o = Out()
    o.s8(len(PLAYERS))
    for life, walk, jump in PLAYERS:
        for v in (life, walk, jump, 0):
            o.s16(v)
    o.s8(len(ENEMIES))
    for smoke, behaviours in ENEMIES:
        o.s8(smoke)
        assert len(behaviours) == 5
        for (wpn, xm, ym, search, fire, burst, pause, life, same, table) in behaviours:
            o.s8(wpn); o.s8(xm); o.s8(ym)
            for v in (search, fire, burst, pause, life):
                o.s16(v)
            o.s8(same); o.s8(table)
    o.s8(len(AI_TABLES))
    for v in BOTS_BEHAVIOURS:        # always 9 bytes, after aiCount
        o.s8(v)
    for table in AI_TABLES:
        o.s8(len(table))
        for conds, cmds in table:
            o.lut(conds)
            for c in cmds:
                o.u8(c)
    return bytes(o.b)


def parse_enemies(data):
    """Mirror of MovingObject.loadEnemies; returns the parsed tables."""
    r = In(data)
    p = r.s8()
    players = [[r.s16() for _ in range(4)] for _ in range(p)]
    e = r.s8()
    enemies = []
    for _ in range(e):
        smoke = r.s8()
        beh = []
        for _ in range(5):
            b0, b1, b2 = r.s8(), r.s8(), r.s8()
            sh = [r.s16() for _ in range(5)]
            b3, b4 = r.s8(), r.s8()
            beh.append((b0, b1, b2, sh, b3, b4))
        enemies.append((smoke, beh))
    a = r.s8()
    bots = [r.s8() for _ in range(9)]
    tables = []
    for _ in range(a):
        n = r.s8()
        rules = []
        for _ in range(n):
            conds = r.lut()
            cmds = [r.u8() for _ in range(5)]
            rules.append((conds, cmds))
        tables.append(rules)
    assert r.p == len(data), 'Enemies.dat: %d of %d bytes read' % (r.p, len(data))
    return players, enemies, bots, tables


def check_enemies(data):
    players, enemies, bots, tables = parse_enemies(data)
    assert len(players) >= 9, 'characters 0..8 are used'
    for life, walk, jump, _ in players:
        assert life > 0 and 2500 <= walk <= 4000 and 13500 <= jump <= 15000
    assert len(enemies) == 7
    for t, (smoke, beh) in enumerate(enemies):
        for (wpn, xm, ym, sh, same, table) in beh:
            assert 8 <= wpn <= 19, 'enemy weapon %d' % wpn
            assert (wpn == 19) == (t == 6), 'satellite uses weapon 19, the others 8..17'
            assert xm >= 0 and ym >= 0 and sh[4] > 0 and sh[0] > 0 and sh[1] > 0 and sh[2] > 0 and sh[3] > 0
            assert 0 <= table < len(tables) and same in (0, 1)
            if t in (0, 1):
                assert ym > 0, 'flap delay'
            if t in (2, 3):
                assert ym * 1024 > 1500 * 5, 'walkers must be able to jump'
    for rules in tables:
        assert 0 < len(rules) <= 127
        for conds, cmds in rules:
            for c in conds or []:
                assert -34 <= c <= 34
    return players, enemies, tables


# ---------------------------------------------------------------------------------------------
# maps
class Map:
    """Character grid g[row][col], row 0 = bottom. ground[x] = intended top row of the ground stack."""

    def __init__(self, w, h=12):
        assert h <= MAX_ROWS
        self.w, self.h = w, h
        self.g = [['.'] * w for _ in range(h)]
        self.ground = [0] * w

    def _col(self, x, top, cells):
        """fill column x with '#' below `top`, then the given chars from row `top` upward"""
        for r in range(top):
            self.g[r][x] = '#'
        for i, ch in enumerate(cells):
            self.g[top + i][x] = ch
        self.ground[x] = top + len(cells) - 1

    def terrain(self, spec, base=2):
        """spec tokens: int n = n flat columns; 'u' = 1:2 ramp one row up (2 columns); 'd' = ramp one row down
        (2 columns); ('h', k) = cliff to height k. The rest of the map is flat."""
        x, h = 0, base
        for tok in spec:
            if isinstance(tok, int):
                for _ in range(tok):
                    self._col(x, h, '_'); x += 1
            elif tok == 'u':
                self._col(x, h, 'ab'); self._col(x + 1, h + 1, 'c'); x += 2; h += 1
            elif tok == 'd':
                self._col(x, h, 'z'); self._col(x + 1, h - 1, 'xy'); x += 2; h -= 1
            elif tok[0] == 'h':
                h = tok[1]
            else:
                raise ValueError(tok)
        while x < self.w:
            self._col(x, h, '_'); x += 1
        assert x == self.w, 'terrain longer than the map'
        return self

    def plat(self, x0, x1, above):
        """one-way platform over columns x0..x1, `above` rows over the flat ground below it"""
        assert all(self.flat(x) and self.ground[x] == self.ground[x0] for x in range(x0, x1 + 1)), \
            'platform %d..%d not over flat ground; flat stretches: %s' % (x0, x1, self.flats())
        row = self.ground[x0] + above
        for x in range(x0, x1 + 1):
            self.g[row][x] = '-'
        return row

    def plat_at(self, x0, x1, row):
        for x in range(x0, x1 + 1):
            self.g[row][x] = '-'
        return row

    def deco(self, *xs):
        for x in xs:
            self.g[self.ground[x] + 1][x] = 'd'

    def ceiling(self, x0, x1):
        """env 3: wall tiles 6/7 in the top row are drawn as a column reaching up (decoration)"""
        for x in range(x0, x1 + 1):
            self.g[self.h - 1][x] = 'W' if x % 2 == 0 else 'V'

    def flats(self):
        """(first, last, height) of every stretch of flat ground"""
        segs, x = [], 0
        while x < self.w:
            if self.flat(x):
                s = x
                while x < self.w and self.flat(x) and self.ground[x] == self.ground[s]:
                    x += 1
                segs.append((s, x - 1, self.ground[s]))
            else:
                x += 1
        return segs

    def flat(self, x):
        return self.g[self.ground[x]][x] == '_'

    def feet(self, x):
        """y (px) of the feet of someone standing in column x (flat ground: 10 px above the cell bottom;
        on a slope the top of the cell, from where things drop onto the slope)"""
        return 16 * self.ground[x] + (10 if self.flat(x) else 16)

    def rows(self):
        """rows of characters, top row first (file order)"""
        return [''.join(self.g[r]) for r in reversed(range(self.h))]

    def values(self):
        return [[TILE[ch] for ch in row] for row in self.rows()]


def encode_rows(rows):
    """RLE as read by level_load: v&0x80 -> run of (v&0x7f) copies of the next byte; else literal 0..63, 0x7F = -1"""
    o = Out()
    for row in rows:
        x = 0
        while x < len(row):
            v = row[x]
            n = 1
            while x + n < len(row) and row[x + n] == v and n < 127:
                n += 1
            if n >= 3:
                o.u8(0x80 | n); o.u8(v & 0xff)
            else:
                for _ in range(n):
                    o.u8(0x7f if v == -1 else v)
            x += n
    return bytes(o.b)


# ---------------------------------------------------------------------------------------------
# level objects
class Obj:
    def __init__(self, lv, x, y, am, ot, act=None, deact=None, xline=None, area=None, **kw):
        self.lv, self.x, self.y, self.am, self.ot = lv, int(x), int(y), am, ot
        self.act, self.deact, self.xline, self.area, self.kw = act, deact, xline, area, kw
        self.idx = len(lv.objs)
        lv.objs.append(self)


class EnemyDef:
    def __init__(self, lv, kind, behaviour=0, count=1, side=SIDE_RIGHT, team_b=None, bonus=(), events=()):
        if team_b is None:
            team_b = kind >= K_RIVAL
        self.kind, self.behaviour, self.count, self.side, self.team_b = kind, behaviour, count, side, team_b
        self.bonus = [lv.bonus(b) for b in bonus]
        self.events = list(events)
        self.idx = len(lv.defs)
        lv.defs.append(self)


class Event:
    def __init__(self, lv, actions=(), objs=(), events=(), counter=1):
        self.actions, self.objs, self.events, self.counter = list(actions), list(objs), list(events), counter
        self.idx = len(lv.events)
        lv.events.append(self)


def ref(v):
    if v is None:
        return -1
    if isinstance(v, (Obj, Event, EnemyDef)):
        return v.idx
    return v


class Level:
    def __init__(self, name, env, story, m):
        self.name, self.env, self.is_story, self.m = name, env, story, m
        self.objs, self.bonuses, self.defs, self.events = [], [], [], []
        self.panels = []          # string ids in the order the level shows them (for the report / checks)

    # bonuses -------------------------------------------------------------------------------
    def bonus(self, kind):
        t = BONUS[kind]
        if t not in self.bonuses:
            self.bonuses.append(t)
        return self.bonuses.index(t)

    def bonus_ids(self, kinds):
        return [self.bonus(k) for k in kinds]

    # events --------------------------------------------------------------------------------
    def event(self, *actions, objs=(), events=(), counter=1):
        return Event(self, actions, objs, events, counter)

    def story(self, sids, then=None):
        """chain of story panels; after the last one `then` (an Event) or START 1 (play resumes).
        Returns the first event."""
        nxt = then if then is not None else self.event((A_START, S_CLOSE))
        for sid in reversed(sids):
            nxt = self.event((A_PANEL, nxt, sid))
        self.panels.extend(sids)
        return nxt

    # objects -------------------------------------------------------------------------------
    def cell_x(self, cx):
        return cx * 16 + 8

    def player(self, cx):
        return Obj(self, self.cell_x(cx), self.m.feet(cx) + 6, AM_START, OT_SPAWN, act=None, player_frame=0x00)

    def static(self, cx, frame, bonus=(), am=AM_START, xline=None, y=None, life=1, act=None, deact=None):
        if y is None:
            y = self.m.feet(cx) + (2 if frame != ARROW else 30)
        return Obj(self, self.cell_x(cx), y, am, OT_STATIC, act=act, deact=deact, xline=xline,
                   frame=frame, life=life, bonus=self.bonus_ids(bonus))

    def drop(self, cx, bonus, am=AM_CROSSX, xline=None, act=None, y=None):
        """frame -1, life 0: the bonuses fall at this spot when the object fires"""
        if y is None:
            y = self.m.feet(cx) + 24
        if am == AM_CROSSX and xline is None:
            xline = self.cell_x(cx) - 120
        return Obj(self, self.cell_x(cx), y, am, OT_STATIC, act=act, xline=xline,
                   frame=-1, life=0, bonus=self.bonus_ids(bonus))

    def trigger(self, cx, act=None, deact=None, am=AM_CROSSX):
        """plain activator: fires `act` when the player crosses x (AM 2)"""
        x = self.cell_x(cx)
        return Obj(self, x, self.m.feet(cx), am, OT_ACTIVATOR, act=act, deact=deact,
                   xline=x if am == AM_CROSSX else None)

    def marker(self, cx):
        """AM 3 position holder (camera locks, walk targets); never fires by itself"""
        return Obj(self, self.cell_x(cx), self.m.feet(cx), AM_EVENT, OT_ACTIVATOR)

    def waves(self, cx_trigger, waves, act=None, deact=None):
        """OT 1 spawner: each wave spawns its definitions at the camera edge; the next wave comes
        when the previous one is dead; `deact` is queued after the last wave."""
        x = self.cell_x(cx_trigger)
        return Obj(self, x, self.m.feet(cx_trigger), AM_CROSSX, OT_SPAWN, act=act, deact=deact, xline=x, waves=waves)

    def spawn(self, cx, edef, am=AM_CROSSX, xline_cx=None, y=None, act=None, deact=None):
        """OT 3: spawns `edef` at this spot (force); deact queued when they are dead"""
        if y is None:
            assert edef.kind != K_GUN or self.m.flat(cx), 'a gun (no gravity) must stand on flat ground'
            y = self.m.feet(cx) + (0 if edef.kind == K_GUN else 6)
        xline = None
        if am == AM_CROSSX:
            xline = self.cell_x(xline_cx if xline_cx is not None else cx - 9)
        return Obj(self, self.cell_x(cx), y, am, OT_ENEMY, act=act, deact=deact, xline=xline, edef=edef)

    def skirmish(self, cx, kind, am=AM_EVENT, y=None, act=None, **kw):
        if y is None:
            y = self.m.feet(cx) + 6
        return Obj(self, self.cell_x(cx), y, am, OT_SKIRMISH, act=act, kind=kind, **kw)

    def skirmish_at(self, cx, row, kind, **kw):
        """OT 4 object standing on a platform at `row`"""
        return self.skirmish(cx, kind, y=16 * row + 16, **kw)

    # serialisation --------------------------------------------------------------------------
    def build(self):
        m = self.m
        o = Out()
        o.s16(m.w); o.s16(m.h)
        o.b += encode_rows(m.values())
        assert len(self.objs) <= 127 and len(self.bonuses) <= 127 and len(self.defs) <= 127 and len(self.events) <= 127
        o.s8(len(self.objs))
        for ob in self.objs:
            o.s32(ob.x); o.s32(ob.y); o.u8((ob.am << 4) | ob.ot); o.s8(ref(ob.act)); o.s8(ref(ob.deact))
            if ob.am == AM_AREA:
                o.s32(ob.area[0]); o.s32(ob.area[1])
            elif ob.am == AM_CROSSX:
                o.s32(ob.xline)
            kw = ob.kw
            if ob.ot == OT_STATIC:
                o.s8(kw['frame'])
                if kw['frame'] > -2:
                    o.s16(kw['life']); o.lut(kw['bonus'])
            elif ob.ot == OT_SPAWN:
                if 'player_frame' in kw:
                    o.s8(1); o.u8(kw['player_frame'])
                else:
                    o.s8(0); o.s8(len(kw['waves']))
                    for wave in kw['waves']:
                        o.lut([d.idx for d in wave])
            elif ob.ot == OT_ACTIVATOR:
                o.s16(0)
            elif ob.ot == OT_ENEMY:
                o.s8(kw['edef'].idx)
            elif ob.ot == OT_SKIRMISH:
                o.s8(kw['kind'])
                if kw['kind'] == 1:
                    o.s8(kw['first']); o.s8(kw['second'])
                elif kw['kind'] == 3:
                    o.s8(kw['delay']); o.s8(kw['respawn']); o.lut(self.bonus_ids(kw['bonus']))
        o.s8(len(self.bonuses))
        for t, a in self.bonuses:
            o.s8(t); o.s8(a if a < 128 else a - 256)
        o.s8(len(self.defs))
        for d in self.defs:
            o.u8((0x80 if d.team_b else 0) | (d.behaviour << 4) | d.kind)
            o.u8((d.side << 6) | d.count)
            o.lut(d.bonus); o.lut([ref(e) for e in d.events])
        o.s8(len(self.events))
        for e in self.events:
            o.s8(e.counter); o.lut([ref(x) for x in e.objs]); o.lut([ref(x) for x in e.events])
            o.s8(len(e.actions))
            for act in e.actions:
                typ, args = act[0], [ref(a) for a in act[1:]]
                assert len(args) == ACTION_ARGC[typ], act
                o.u8((typ << 4) | len(args))
                for a in args:
                    o.s8(a)
        # A*: computed on the nodes level_load builds from this very map
        nodes = compute_nodes(m.w, m.h, to_columns(m))[0]
        table = astar_table(m, nodes)
        o.s8(1); o.s8(len(nodes))
        for i in range(len(nodes)):
            for j in range(len(nodes)):
                if i != j:
                    nxt, action = table[i][j]
                    o.s8(nxt)
                    if nxt != 0:
                        o.s8(action)
        return bytes(o.b)


def squad(L, kind, behaviour, n, side, bonus=()):
    """n enemies for a wave, one definition each so they do not spawn stacked: every second one comes from a
    random side with the next behaviour (other speed, weapon and holding distance). The bonus drops from the last."""
    return [EnemyDef(L, kind, min(behaviour + i % 2, 4), 1, side if i % 2 == 0 else SIDE_RANDOM,
                     bonus=bonus if i == n - 1 else ()) for i in range(n)]


def to_columns(m):
    return [[TILE[m.g[y][x]] for y in range(m.h)] for x in range(m.w)]


# ---------------------------------------------------------------------------------------------
# nodes and A*
def compute_nodes(w, h, cm):
    """Mirror of the node / groundCells build at the end of InGame.level_load. cm[x][y], y = 0 bottom.
    Returns (nodes [(xmin, row, width)] with node 0 = main ground, groundCells)."""
    ys = [True] * w
    nodes = [(0, 0, w)]
    ground = [0] * w
    for yt in range(h - 1):
        x = 0
        while x < w:
            t = cm[x][yt]
            if t != -1 and t in BLOCKABLE:
                if not ys[x]:
                    xmin, xmax = x, x + 1
                    while xmax < w:
                        t2 = cm[xmax][yt]
                        if t2 == -1 or t2 not in BLOCKABLE:
                            break
                        xmax += 1
                    nodes.append((xmin, yt, xmax - xmin))
                    x = xmax - 1
                else:
                    above = cm[x][yt + 1]
                    ys[x] = above != -1 and above in BLOCKABLE
                    if not ys[x]:
                        ground[x] = yt
            x += 1
    return nodes, ground


MAX_JUMP_ROWS = 3     # ai_moveAStar jumps from the ground only when yDiff <= 40 px (3 rows); jumps rise ~57 px


def astar_edges(m, nodes, ground):
    """edges[i] = set of nodes reachable from node i by one move.
    ground -> platform and platform -> higher platform: stand under it (strictly inside its span) and jump (action 4);
    platform -> ground: walk off the nearer end (both ends must drop straight to the ground)."""
    n = len(nodes)
    edges = [set() for _ in range(n)]
    for j in range(1, n):
        jx, jrow, jw = nodes[j]
        inner = range(jx + 1, jx + jw - 1)
        # from the ground
        if any(1 <= jrow - ground[x] <= MAX_JUMP_ROWS and m.g[ground[x]][x] == '_' for x in inner):
            edges[0].add(j)
        # from another platform below
        for i in range(1, n):
            ix, irow, iw = nodes[i]
            if 1 <= jrow - irow <= MAX_JUMP_ROWS and any(ix <= x < ix + iw for x in inner):
                edges[i].add(j)
    for i in range(1, n):
        ix, irow, iw = nodes[i]
        for ex in (ix - 1, ix + iw):
            if 0 <= ex < m.w:
                below = [r for r in range(ground[ex] + 1, irow) if m.g[r][ex] != '.' and TILE[m.g[r][ex]] in BLOCKABLE]
                assert not below, '%s: platform %s does not drop to the ground at column %d' % (m, nodes[i], ex)
        edges[i].add(0)
    return edges


def astar_table(m, nodes):
    _, ground = compute_nodes(m.w, m.h, to_columns(m))
    edges = astar_edges(m, nodes, ground)
    n = len(nodes)
    table = [[(0, 0)] * n for _ in range(n)]
    for i in range(n):
        # BFS from i, remembering the first hop
        first = {i: None}
        q = deque([i])
        while q:
            u = q.popleft()
            for v in sorted(edges[u]):
                if v not in first:
                    first[v] = v if u == i else first[u]
                    q.append(v)
        for j in range(n):
            if j == i:
                continue
            assert j in first, 'node %d %s cannot be reached from node %d %s' % (j, nodes[j], i, nodes[i])
            hop = first[j]
            table[i][j] = (hop, 0 if hop == 0 else 4)
    return table


# ---------------------------------------------------------------------------------------------
# parser (mirror of level_load + OObject(DataInputStream, mode)) and checks
def s8v(v):
    return v - 256 if v > 127 else v


def parse_level(data):
    r = In(data)
    w = r.s16() & 0x7fff
    h = r.s16()
    cm = [[0] * h for _ in range(w)]
    for posY in range(h):
        posX = 0
        while posX < w:
            v = r.u8()
            if v & 0x80:
                every = r.s8()
                stop = (v & 0x7f) - 1
                posX += stop
                while stop >= 0:
                    assert 0 <= posX - stop < w, 'RLE run past the end of row %d' % posY
                    cm[posX - stop][h - 1 - posY] = every
                    stop -= 1
            else:
                cm[posX][h - 1 - posY] = s8v(v | ((v & 0x40) << 1) & 0xff)
            posX += 1
    objs = []
    for _ in range(r.s8()):
        ob = {'x': r.s32(), 'y': r.s32()}
        packed = r.u8()
        ob['am'], ob['ot'] = (packed >> 4) & 0xf, packed & 0xf
        ob['act'], ob['deact'] = r.s8(), r.s8()
        if ob['am'] == AM_CROSSX:
            ob['xline'] = r.s32()
        elif ob['am'] == AM_AREA:
            ob['area'] = (r.s32(), r.s32())
        ot = ob['ot']
        if ot == OT_STATIC:
            ob['frame'] = r.s8()
            if ob['frame'] > -2:
                ob['life'] = r.s16(); ob['bonus'] = r.lut()
        elif ot == OT_SPAWN:
            ob['isPlayer'] = r.s8() == 1
            if ob['isPlayer']:
                ob['frame'] = r.u8()
            else:
                c = r.s8()
                ob['waves'] = [r.lut() for _ in range(c)] if c > 0 else None
        elif ot == OT_ACTIVATOR:
            r.s16()
        elif ot == OT_ENEMY:
            ob['def'] = r.s8()
        elif ot == OT_SKIRMISH:
            ob['kind'] = k = r.s8()
            if k == 1:
                ob['first'], ob['second'] = r.s8(), r.s8()
            elif k == 3:
                ob['delay'], ob['respawn'], ob['bonus'] = r.s8(), r.s8(), r.lut()
        objs.append(ob)
    nb = r.s8()
    bonuses = [(r.s8(), r.s8()) for _ in range(nb)] if nb > 0 else []
    nd = r.s8()
    defs = []
    for _ in range(max(nd, 0)):
        b1, b2 = r.u8(), r.u8()
        defs.append({'kind': b1 & 0xf, 'behaviour': (b1 >> 4) & 7, 'team_b': bool(b1 & 0x80),
                     'side': (b2 >> 6) & 3, 'count': b2 & 0x3f, 'bonus': r.lut(), 'events': r.lut()})
    events = []
    for _ in range(r.s8()):
        ev = {'counter': r.s8(), 'objs': r.lut(), 'events': r.lut(), 'actions': []}
        n = r.s8()
        for _ in range(max(n, 0)):
            hd = r.u8()
            ev['actions'].append([(hd >> 4) & 0xf] + [r.s8() for _ in range(hd & 0xf)])
        events.append(ev)
    astar = None
    if r.s8() != 0:
        n = r.s8()
        astar = [[None] * n for _ in range(n)]
        for i in range(n):
            for j in range(n):
                if i != j:
                    nxt = r.s8()
                    astar[i][j] = (nxt, r.s8() if nxt != 0 else 0)
    assert r.p == len(data), 'read %d of %d bytes' % (r.p, len(data))
    return {'w': w, 'h': h, 'map': cm, 'objs': objs, 'bonuses': bonuses, 'defs': defs, 'events': events,
            'astar': astar}


def reachable_events(L, start):
    """events that can follow from event `start` (chains, panel ends, camera / walk end events)"""
    seen, todo = set(), [start]
    while todo:
        e = todo.pop()
        if e < 0 or e in seen:
            continue
        seen.add(e)
        ev = L['events'][e]
        todo += ev['events'] or []
        for a in ev['actions']:
            end = {A_PANEL: 1, A_CAMBACK: 2, A_WALK: 2, A_CAMTO: 3, A_FRIENDWALK: 3}.get(a[0])
            if end is not None:
                todo.append(a[end])
        for o in ev['objs'] or []:
            todo.append(L['objs'][o]['act'])
    return seen


def check_level(name, data, env, story):
    L = parse_level(data)
    w, h, cm = L['w'], L['h'], L['map']
    where = name
    # --- map
    assert h <= MAX_ROWS, '%s: %d rows' % (where, h)
    assert w > SCREEN_CELLS and w >= 4, '%s: map not wider than the screen' % where
    for x in range(w):
        for y in range(h):
            assert -1 <= cm[x][y] < NUM_TILES, '%s: tile %d at %d,%d' % (where, cm[x][y], x, y)
        assert cm[x][0] in BLOCKABLE, '%s: column %d has no ground in row 0' % (where, x)
        assert cm[x][h - 1] not in BLOCKABLE, '%s: blockable tile in the top row, column %d' % (where, x)
    nodes, ground = compute_nodes(w, h, cm)
    for x in range(w):   # the ground stack really ends with a walkable top
        t = cm[x][ground[x]]
        assert t in BLOCKABLE and t != 11, '%s: column %d ground top is tile %d' % (where, x, t)
    # --- A*
    assert L['astar'] is not None and len(L['astar']) == len(nodes), '%s: A* size' % where
    for i in range(len(nodes)):
        for j in range(len(nodes)):
            if i != j:
                nxt, act = L['astar'][i][j]
                assert 0 <= nxt < len(nodes) and nxt != i, '%s: A*[%d][%d]' % (where, i, j)
                assert nxt == 0 or act == 4
                if nxt != 0:
                    xs, row, nw = nodes[nxt]
                    assert nw >= 3, '%s: platform %s too narrow to jump onto' % (where, nodes[nxt])
    # follow every path: must arrive within len(nodes) hops
    for i in range(len(nodes)):
        for j in range(len(nodes)):
            cur, hops = i, 0
            while cur != j:
                cur = L['astar'][cur][j][0]
                hops += 1
                assert hops <= len(nodes), '%s: A* loops from %d to %d' % (where, i, j)
    # --- bonuses
    for t, a in L['bonuses']:
        assert t in PICKUP_TYPES or t in (12, 14), '%s: bonus type %d' % (where, t)
        if not story:
            assert t in PICKUP_TYPES, '%s: no air strike / walker in skirmish' % where
    nbon = len(L['bonuses'])

    def bon_ok(lut):
        for b in lut or []:
            assert 0 <= b < nbon, '%s: bonus id %d' % (where, b)

    nobj, ndef, nev = len(L['objs']), len(L['defs']), len(L['events'])

    def ev_ok(e, allow_none=True):
        assert (allow_none and e == -1) or 0 <= e < nev, '%s: event id %d' % (where, e)

    # --- enemy definitions
    for d in L['defs']:
        k = d['kind']
        assert d['behaviour'] <= 4 and d['count'] >= 1, where
        assert story, '%s: no enemies in skirmish maps' % where
        if k <= 1:
            assert not d['team_b'], '%s: the friend is on team A' % where
        else:
            assert d['team_b'], '%s: enemies, rival and bosses are on team B' % where
        assert k <= 11, '%s: kind %d has no sprite' % (where, k)
        if k == K_HEAVY:
            assert env in (2, 3), '%s: heavy unit sprite only in env 2/3' % where
        if k == K_TOILET:
            assert env == 0, '%s: toilet boss only in env 0' % where
        if k == K_MAITE:
            assert env == 3, '%s: Maite only in env 3' % where
        bon_ok(d['bonus'])
        for e in d['events'] or []:
            ev_ok(e, False)
    # --- objects
    starts = []
    waypoints = spawns_a = spawns_b = flags_a = flags_b = ctrl = 0
    for o in L['objs']:
        ev_ok(o['act']); ev_ok(o['deact'])
        assert 0 <= o['am'] <= 3 and 0 <= o['ot'] <= 4, where
        assert 0 <= o['x'] < w * 16 and 0 <= o['y'] < h * 16, '%s: object outside the map' % where
        if o['am'] == AM_START:
            starts.append(o)
        ot = o['ot']
        if ot == OT_STATIC:
            assert -2 <= o['frame'] <= 4, where
            if o['frame'] >= 0:
                assert story, '%s: static sprites are not loaded in skirmish' % where
                assert o['life'] != 0, '%s: static object with life 0 dies at once' % where
            if o['frame'] > -2:
                bon_ok(o['bonus'])
        elif ot == OT_SPAWN:
            if o['isPlayer']:
                assert story
            else:
                for wave in o['waves'] or []:
                    for di in wave or []:
                        assert 0 <= di < ndef, where
                        assert L['defs'][di]['kind'] >= 3, '%s: friend/rival in an enemy wave' % where
        elif ot == OT_ENEMY:
            assert 0 <= o['def'] < ndef, where
        elif ot == OT_SKIRMISH:
            k = o['kind']
            assert 0 <= k <= 3
            if k == 2:
                waypoints += 1
            elif k == 0:
                ctrl += 1
            elif k == 1:
                if o['first'] == 0:
                    assert story is False or o['second'] != 0, '%s: a story spawn point creates the player' % where
                    if o['second'] == 0:
                        spawns_a += 1
                    else:
                        spawns_b += 1
                elif o['second'] == 0:
                    flags_a += 1
                else:
                    flags_b += 1
            elif k == 3:
                assert o['delay'] >= 1 and o['bonus'], '%s: timed bonus needs delay >= 1 and bonuses' % where
                bon_ok(o['bonus'])
    # --- events
    actions = [a for ev in L['events'] for a in ev['actions']]
    for ev in L['events']:
        for oi in ev['objs'] or []:
            assert 0 <= oi < nobj, where
        for ei in ev['events'] or []:
            ev_ok(ei, False)
        for a in ev['actions']:
            assert a[0] in ACTION_ARGC and len(a) - 1 == ACTION_ARGC[a[0]], '%s: action %s' % (where, a)
            if a[0] == A_PANEL:
                ev_ok(a[1])
                assert 33 <= (a[2] & 0xff) <= 52, '%s: story text id %d' % (where, a[2])
            elif a[0] == A_START:
                assert a[1] in (0, 1, 3, 4, 5, 6), where
                assert a[1] != S_CLOSEPANEL, '%s: START 6 leaves story_forceClose set for good' % where
            elif a[0] in (A_LOCK,):
                assert 0 <= a[1] < nobj and 0 <= a[2] < nobj and L['objs'][a[1]]['x'] < L['objs'][a[2]]['x']
                assert L['objs'][a[2]]['x'] - L['objs'][a[1]]['x'] >= SCREEN_CELLS * 16, '%s: arena narrower than the screen' % where
            elif a[0] in (A_KILL, A_WALK):
                assert 0 <= a[1] < nobj
    kinds = {d['kind'] for d in L['defs']}
    starts_close = [a for a in actions if a[0] == A_START and a[1] == S_CLOSE]
    specials = [a for a in actions if a[0] == A_START and a[1] == S_SPECIAL]
    assert starts_close, '%s: no START 1, play would never start' % where
    if story:
        players = [o for o in L['objs'] if o['ot'] == OT_SPAWN and o['isPlayer']]
        assert len(players) == 1 and players[0]['frame'] == 0 and players[0]['am'] == AM_START, '%s: player start' % where
        # the player's start event must lead to START 1
        reach = reachable_events(L, players[0]['act'])
        assert any(a[0] == A_START and a[1] == S_CLOSE for e in reach for a in L['events'][e]['actions']), \
            '%s: the start events never reach START 1' % where
        ends = [a for a in actions if a[0] == A_START and a[1] == S_END]
        airstrike = any(t == 12 for t, _ in L['bonuses'])
        assert ends or (kinds & {K_TOILET, K_MAITE, K_RIVAL}) or airstrike, '%s: nothing ends the level' % where
        if K_TOILET in kinds or K_RIVAL in kinds:
            assert len(specials) >= 1, '%s: boss / rival needs START 5' % where
        if K_MAITE in kinds:
            assert len(specials) >= 2, '%s: Maite needs START 5 twice' % where
        if K_RIVAL in kinds:
            assert waypoints >= 1 and ({0, 1} & kinds), '%s: rival needs waypoints and the team-mate' % where
    else:
        assert spawns_a and spawns_b, '%s: spawn points of both teams' % where
        assert flags_a == 1 and flags_b == 1, '%s: flag spawners' % where
        assert ctrl >= 1 and waypoints >= 1, '%s: control points and waypoints' % where
        assert any(o['act'] >= 0 and any(a[0] == A_START and a[1] == S_CLOSE for e in reachable_events(L, o['act'])
                                          for a in L['events'][e]['actions']) for o in starts), \
            '%s: no AM 0 object leads to START 1 (skirmish_start)' % where
        assert not any(o['ot'] == OT_SPAWN for o in L['objs']), '%s: use OT 4 spawn points' % where
    return L


# ---------------------------------------------------------------------------------------------
# story levels
def lvl_landing():
    m = Map(112).terrain([18, 'u', 10, 'd', 14, 'u', 'u', 10, 'd', 'd', 16, 'u', 8, 'd'])
    m.plat(34, 40, 3); m.plat(66, 72, 3); m.plat(94, 99, 3)
    m.deco(4, 9, 27, 41, 57, 75, 98, 106)
    L = Level('level1', 0, True, m)
    L.player(2).act = L.story([33, 34])
    L.static(12, CRATE, ['mg'])
    L.static(47, CRATE, ['health'])
    L.static(92, CRATE)
    L.waves(22, [squad(L, K_LIGHT, 0, 2, SIDE_RIGHT), squad(L, K_LIGHT, 0, 2, SIDE_LEFT)])
    L.spawn(58, EnemyDef(L, K_LIGHT, 1, 1, bonus=['mg']))
    L.waves(78, [squad(L, K_LIGHT, 0, 3, SIDE_RIGHT), squad(L, K_LIGHT, 1, 2, SIDE_LEFT)])
    L.trigger(106, act=L.event((A_START, S_END)))
    return L


def lvl_hatchery():
    m = Map(122).terrain([16, 'u', 12, 'u', 10, 'd', 'd', 20, 'u', 14, 'd', 24])
    m.plat(20, 26, 3); m.plat(48, 54, 3); m.plat(88, 94, 3)
    m.deco(6, 21, 45, 70, 99, 113)
    L = Level('level2', 0, True, m)
    L.player(2).act = L.story([35])
    L.waves(18, [squad(L, K_ALIEN, 0, 2, SIDE_RIGHT), squad(L, K_ALIEN, 0, 2, SIDE_LEFT)])
    L.static(36, EGG, ['laser'])
    # bullet time: the pickup falls in front of the player with its explanation
    L.drop(44, ['bullettime'], act=L.story([36]))
    L.waves(54, [squad(L, K_ALIEN, 1, 3, SIDE_RIGHT), squad(L, K_ALIEN, 1, 2, SIDE_LEFT, bonus=['health'])])
    L.static(66, EGG, ['mg'])
    L.drop(78, ['health'], act=L.story([37]))
    L.static(86, FREEZER, ['laser'])
    L.static(98, FREEZER, ['health'])
    L.spawn(104, EnemyDef(L, K_ALIEN, 2, 1))
    L.spawn(108, EnemyDef(L, K_ALIEN, 3, 1), xline_cx=95)
    L.trigger(116, act=L.event((A_START, S_END)))
    return L


def lvl_throne():
    m = Map(92).terrain([20, 'u', 12, 'd', 16, ('h', 2)])
    m.plat(24, 30, 3)
    m.plat(74, 78, 3); m.plat(84, 88, 3)
    m.deco(8, 27, 50)
    L = Level('level3', 0, True, m)
    L.player(2).act = L.event((A_START, S_CLOSE))
    L.static(14, CRATE, ['grenade'])
    L.waves(18, [squad(L, K_LIGHT, 1, 2, SIDE_RIGHT), squad(L, K_ALIEN, 1, 2, SIDE_RANDOM)])
    L.static(44, FREEZER, ['health'])
    L.spawn(56, EnemyDef(L, K_LIGHT, 2, 1))
    L.spawn(60, EnemyDef(L, K_LIGHT, 2, 1, bonus=['quad']), xline_cx=47)
    # the arena: lock the camera on the last 20 columns, the boss comes down, talk, fight
    left, right = L.marker(71), L.marker(91)
    boss = L.spawn(86, EnemyDef(L, K_TOILET, 0, 1), am=AM_EVENT, y=110)
    supplies = L.drop(80, ['health', 'grenade'], am=AM_EVENT)
    fight = L.event((A_START, S_SPECIAL), (A_START, S_CLOSE))
    L.trigger(74, act=L.event((A_LOCK, left, right), (A_PANEL, fight, 38), objs=[boss, supplies]))
    L.panels.append(38)
    return L


def lvl_iron_legs():
    m = Map(132).terrain([24, 'u', 16, 'd', 18, 'u', 'u', 14, 'd', 'd', 26])
    m.plat(30, 36, 3); m.plat(68, 74, 3); m.plat(104, 110, 3)
    m.deco(5, 19, 47, 61, 95, 121)
    L = Level('level4', 1, True, m)
    L.player(2).act = L.story([39])
    # the walker lands in front of the player, then the explanation
    L.drop(12, ['walker'], act=L.story([40]), xline=L.cell_x(6), y=L.m.feet(12) + 60)
    L.waves(20, [squad(L, K_ROBOT, 0, 2, SIDE_RIGHT), squad(L, K_ROBOT, 1, 2, SIDE_RANDOM)])
    L.static(44, CRATE, ['flame'])
    L.waves(56, [squad(L, K_ROBOT, 1, 3, SIDE_RIGHT), squad(L, K_LIGHT, 1, 2, SIDE_LEFT, bonus=['health'])])
    L.static(82, FREEZER, ['mg'])
    L.waves(96, [squad(L, K_ROBOT, 2, 2, SIDE_RIGHT) + squad(L, K_LIGHT, 1, 1, SIDE_LEFT)])
    L.trigger(126, act=L.event((A_START, S_END)))
    return L


def lvl_rollers():
    m = Map(134).terrain([22, 'u', 14, 'd', 20, 'u', 10, 'd', 30])
    m.plat(28, 34, 3); m.plat(44, 50, 3); m.plat(118, 124, 3)
    m.deco(7, 26, 52, 80, 98)
    L = Level('level5', 1, True, m)
    L.player(2).act = L.story([41])
    L.static(10, CRATE, ['rocket'])
    L.waves(18, [squad(L, K_ROLLER, 0, 2, SIDE_RIGHT), squad(L, K_ROLLER, 0, 2, SIDE_RANDOM)])
    L.spawn(50, EnemyDef(L, K_SAT, 0, 1), y=130, xline_cx=42)
    L.static(56, FREEZER, ['life'])
    L.waves(62, [squad(L, K_ROLLER, 1, 3, SIDE_RIGHT), squad(L, K_LIGHT, 1, 2, SIDE_LEFT)])
    L.spawn(88, EnemyDef(L, K_SAT, 1, 1, bonus=['health']), y=130, xline_cx=80)
    L.static(92, CRATE, ['rocket'])
    # finale: camera locked at the right end, two waves, then the air strike (which wins the level)
    left, right = L.marker(112), L.marker(133)
    strike = L.drop(124, ['airstrike'], am=AM_EVENT)
    L.waves(116, [squad(L, K_ROLLER, 1, 2, SIDE_RIGHT) + squad(L, K_SAT, 1, 1, SIDE_RIGHT),
                  squad(L, K_ROLLER, 2, 3, SIDE_RANDOM)],
            act=L.event((A_LOCK, left, right)), deact=L.event(objs=[strike]))
    return L


def lvl_gun_line():
    m = Map(132).terrain([26, 'u', 20, 'd', 24, 'u', 'u', 12, 'd', 'd', 30])
    m.plat(38, 44, 3); m.plat(80, 86, 3); m.plat(110, 116, 3)
    m.deco(3, 20, 55, 90)
    L = Level('level6', 1, True, m)
    L.player(2).act = L.story([42])
    L.static(6, ARROW)
    L.static(14, CRATE, ['invincible'])
    L.spawn(24, EnemyDef(L, K_GUN, 0, 1), xline_cx=13)
    L.spawn(38, EnemyDef(L, K_GUN, 0, 1, bonus=['mg']), xline_cx=27)
    L.waves(30, [squad(L, K_LIGHT, 1, 2, SIDE_RIGHT)])
    L.spawn(58, EnemyDef(L, K_GUN, 1, 1), xline_cx=47)
    L.spawn(66, EnemyDef(L, K_GUN, 1, 1, bonus=['health']), xline_cx=55)
    L.waves(70, [squad(L, K_LIGHT, 1, 2, SIDE_RIGHT), squad(L, K_ROBOT, 1, 2, SIDE_LEFT)])
    L.static(86, FREEZER, ['invincible'])
    L.spawn(96, EnemyDef(L, K_GUN, 2, 1), xline_cx=85)
    L.spawn(104, EnemyDef(L, K_GUN, 2, 1), xline_cx=93)
    L.spawn(120, EnemyDef(L, K_GUN, 2, 1), xline_cx=109)
    L.trigger(126, act=L.event((A_START, S_END)))
    return L


def lvl_base():
    m = Map(130).terrain([20, 'u', 18, 'd', 22, 'u', 14, 'd', 30])
    m.plat(28, 34, 3); m.plat(66, 72, 3); m.plat(100, 106, 3)
    m.deco(10, 45, 84)
    L = Level('level7', 2, True, m)
    L.player(2).act = L.event((A_START, S_CLOSE))
    L.static(8, CRATE, ['mg'])
    L.waves(14, [squad(L, K_LIGHT, 1, 2, SIDE_RIGHT), squad(L, K_HEAVY, 0, 1, SIDE_RIGHT)])
    # the team-mate joins (enemy-def kind 1, team A)
    L.spawn(44, EnemyDef(L, K_FRIEND, 0, 1), xline_cx=38, act=L.story([43]))
    L.waves(52, [squad(L, K_HEAVY, 1, 2, SIDE_RIGHT), squad(L, K_LIGHT, 2, 3, SIDE_RANDOM, bonus=['health'])])
    L.static(78, FREEZER, ['laser'])
    L.waves(88, [squad(L, K_HEAVY, 1, 1, SIDE_RIGHT) + squad(L, K_LIGHT, 2, 2, SIDE_LEFT),
                 squad(L, K_HEAVY, 2, 2, SIDE_RIGHT)])
    L.trigger(124, act=L.event((A_START, S_END)))
    return L


def lvl_corridors():
    m = Map(142).terrain([14, 'u', 6, 'u', 8, 'd', 10, 'd', 12, 'u', 'u', 'u', 10, 'd', 6, 'd', 'd', 16,
                          'u', 8, 'u', 6, 'd', 'd', 16])
    m.plat(48, 54, 3); m.plat(90, 96, 3)
    m.deco(6, 25, 58, 100, 130)
    L = Level('level8', 2, True, m)
    L.player(2).act = L.story([44])
    L.static(10, CRATE, ['flame'])
    L.waves(16, [squad(L, K_LIGHT, 1, 2, SIDE_RIGHT), squad(L, K_ROLLER, 1, 2, SIDE_RANDOM)])
    L.spawn(44, EnemyDef(L, K_FRIEND, 0, 1), xline_cx=38, act=L.story([45]))
    L.waves(54, [squad(L, K_HEAVY, 1, 2, SIDE_RIGHT), squad(L, K_LIGHT, 2, 2, SIDE_LEFT, bonus=['health'])])
    L.trigger(72, act=L.story([46]))
    L.static(80, FREEZER, ['grenade'])
    L.waves(84, [squad(L, K_ROLLER, 2, 2, SIDE_RIGHT) + squad(L, K_HEAVY, 1, 1, SIDE_LEFT)])
    L.trigger(110, act=L.story([47]))
    L.waves(114, [squad(L, K_HEAVY, 2, 2, SIDE_RIGHT), squad(L, K_LIGHT, 3, 2, SIDE_RANDOM)])
    L.trigger(136, act=L.event((A_START, S_END)))
    return L


def lvl_rival():
    m = Map(104).terrain([20, 'u', 16, 'd', 26])
    m.plat(28, 34, 3)
    m.plat(76, 81, 3); m.plat(93, 98, 3)
    m.deco(12, 46, 60)
    L = Level('level9', 2, True, m)
    L.player(2).act = L.event((A_START, S_CLOSE))
    L.spawn(5, EnemyDef(L, K_FRIEND, 0, 1), am=AM_START)
    L.static(10, CRATE, ['health'])
    L.waves(16, [squad(L, K_LIGHT, 2, 2, SIDE_RIGHT), squad(L, K_HEAVY, 1, 2, SIDE_RANDOM)])
    L.waves(44, [squad(L, K_HEAVY, 2, 2, SIDE_RIGHT) + squad(L, K_LIGHT, 2, 1, SIDE_LEFT, bonus=['mg'])])
    # the arena: the rival waits there; after the talk START 5 sets him loose (he wanders between the waypoints)
    left, right = L.marker(70), L.marker(103)
    for cx in (73, 86, 100):
        L.skirmish(cx, 2)
    L.skirmish_at(78, 5, 2); L.skirmish_at(95, 5, 2)
    rival = L.spawn(96, EnemyDef(L, K_RIVAL, 0, 1), am=AM_EVENT)
    supplies = L.drop(88, ['health', 'rocket'], am=AM_EVENT)
    fight = L.event((A_START, S_SPECIAL), (A_START, S_CLOSE))
    L.trigger(80, act=L.event((A_LOCK, left, right), (A_PANEL, fight, 48), objs=[rival, supplies]))
    L.panels.append(48)
    return L


def lvl_narrow_pass():
    m = Map(132).terrain([18, 'u', 14, 'd', 30, 'u', 'u', 10, 'd', 'd', 30])
    m.plat(24, 30, 3); m.plat(72, 78, 3); m.plat(104, 110, 3)
    m.ceiling(10, 44); m.ceiling(58, 96); m.ceiling(112, 131)
    m.deco(8, 54, 90)
    L = Level('level10', 3, True, m)
    L.player(2).act = L.story([49])
    L.static(12, CRATE, ['mg'])
    L.waves(18, [squad(L, K_HEAVY, 1, 2, SIDE_RIGHT), squad(L, K_ROBOT, 2, 2, SIDE_RANDOM)])
    L.spawn(56, EnemyDef(L, K_GUN, 2, 1), xline_cx=45)
    # the carrier helicopter brings supplies
    L.static(60, CARRIER, ['health'], am=AM_CROSSX, xline=L.cell_x(60))
    L.waves(66, [squad(L, K_LIGHT, 3, 2, SIDE_RIGHT), squad(L, K_HEAVY, 2, 2, SIDE_LEFT, bonus=['rocket'])])
    L.static(84, FREEZER, ['quad'])
    L.spawn(96, EnemyDef(L, K_GUN, 3, 1), xline_cx=85)
    L.waves(102, [squad(L, K_ROBOT, 3, 2, SIDE_RIGHT) + squad(L, K_HEAVY, 2, 1, SIDE_RIGHT)])
    L.trigger(126, act=L.event((A_START, S_END)))
    return L


def lvl_core():
    m = Map(152).terrain([16, 'u', 12, 'd', 18, 'u', 'u', 12, 'd', 'd', 20, 'u', 14, 'd', 40])
    m.plat(20, 26, 3); m.plat(56, 62, 3); m.plat(94, 100, 3); m.plat(126, 132, 3)
    m.ceiling(30, 70); m.ceiling(100, 140)
    m.deco(6, 40, 110)
    L = Level('level11', 3, True, m)
    L.player(2).act = L.story([50])
    L.static(8, CRATE, ['laser'])
    L.waves(14, [squad(L, K_LIGHT, 3, 2, SIDE_RIGHT), squad(L, K_ALIEN, 3, 2, SIDE_RANDOM)])
    L.static(34, EGG, ['health'])
    L.spawn(44, EnemyDef(L, K_SAT, 2, 1), y=130, xline_cx=36)
    L.waves(48, [squad(L, K_ROLLER, 3, 2, SIDE_RIGHT), squad(L, K_HEAVY, 3, 2, SIDE_LEFT, bonus=['mg'])])
    L.spawn(76, EnemyDef(L, K_GUN, 3, 1), xline_cx=65)
    L.static(80, CRATE, ['bullettime'])
    L.waves(90, [squad(L, K_ROBOT, 3, 2, SIDE_RIGHT) + squad(L, K_LIGHT, 3, 1, SIDE_LEFT),
                 squad(L, K_HEAVY, 3, 2, SIDE_RANDOM, bonus=['health'])])
    L.spawn(118, EnemyDef(L, K_GUN, 4, 1), xline_cx=107)
    L.waves(120, [squad(L, K_ROLLER, 4, 2, SIDE_RIGHT) + squad(L, K_SAT, 3, 1, SIDE_RIGHT)])
    L.trigger(138, act=L.story([51]))
    L.trigger(146, act=L.event((A_START, S_END)))
    return L


def lvl_maite():
    m = Map(72).terrain([16, 'u', 10, 'd', 8])
    m.plat(20, 26, 3)
    m.plat(56, 68, 3)     # from here the player's shots reach Maite (she floats 80..110 px up)
    m.ceiling(0, 44)
    m.deco(10, 40)
    L = Level('level12', 3, True, m)
    L.player(2).act = L.event((A_START, S_CLOSE))
    L.static(8, CRATE, ['rocket'])
    L.waves(14, [squad(L, K_HEAVY, 3, 2, SIDE_RIGHT), squad(L, K_LIGHT, 4, 2, SIDE_RANDOM, bonus=['health'])])
    L.static(40, FREEZER, ['quad'])
    # the arena: Maite appears at its right end; START 5 (boss_activated) then START 5 (boss_setBigBoss: arms)
    left, right = L.marker(50), L.marker(71)
    maite = L.spawn(68, EnemyDef(L, K_MAITE, 0, 1), am=AM_EVENT, y=90)
    supplies = L.drop(56, ['health', 'mg'], am=AM_EVENT)
    fight = L.event((A_START, S_SPECIAL), (A_START, S_CLOSE))
    L.trigger(54, act=L.event((A_LOCK, left, right), (A_START, S_SPECIAL), (A_PANEL, fight, 52),
                              objs=[maite, supplies]))
    L.panels.append(52)
    return L


STORY = [lvl_landing, lvl_hatchery, lvl_throne, lvl_iron_legs, lvl_rollers, lvl_gun_line, lvl_base,
         lvl_corridors, lvl_rival, lvl_narrow_pass, lvl_core, lvl_maite]
STORY_PANELS = [[33, 34], [35, 36, 37], [38], [39, 40], [41], [42], [43], [44, 45, 46, 47], [48], [49], [50, 51], [52]]


# ---------------------------------------------------------------------------------------------
# skirmish maps
def skirmish_common(L, spawns_a, spawns_b, flag_a, flag_b, ctrls, waypoints, timed):
    """ctrls / waypoints: (cx, row or None) ; timed: (cx, row or None, delay, respawn, [bonus kinds])"""
    go = L.event((A_START, S_CLOSE))
    for i, cx in enumerate(spawns_a):
        L.skirmish(cx, 1, first=0, second=0, am=AM_START if i == 0 else AM_EVENT, act=go if i == 0 else None)
    for cx in spawns_b:
        L.skirmish(cx, 1, first=0, second=1)
    L.skirmish(flag_a, 1, first=1, second=0)
    L.skirmish(flag_b, 1, first=1, second=1)

    def put(cx, row, kind, **kw):
        return L.skirmish(cx, kind, **kw) if row is None else L.skirmish_at(cx, row, kind, **kw)

    for cx, row in ctrls:
        put(cx, row, 0)
    for cx, row in waypoints:
        put(cx, row, 2)
    for cx, row, delay, respawn, kinds in timed:
        put(cx, row, 3, delay=delay, respawn=respawn, bonus=kinds)


def skirm_1():
    m = Map(48).terrain([12, 'u', 6, 'd', 8, 'u', 6, 'd'])
    r1 = m.plat(4, 9, 3); r2 = m.plat(22, 27, 3); r3 = m.plat(40, 45, 3)
    m.deco(2, 19, 33, 47)
    L = Level('skirmish1', 0, False, m)
    skirmish_common(L, [2, 4], [43, 45], 3, 44, [(6, r1), (24, None), (42, r3)],
                    [(7, r1), (18, None), (24, r2), (30, None), (43, r3)],
                    [(24, r2, 3, 15, ['mg', 'laser']), (9, None, 5, 20, ['health']), (38, None, 5, 20, ['health']),
                     (16, None, 8, 25, ['rocket', 'grenade', 'quad'])])
    return L


def skirm_2():
    m = Map(56).terrain([10, 'u', 8, 'd', 16, 'u', 8, 'd'])
    r1 = m.plat(13, 18, 3); r2 = m.plat_at(10, 21, r1 + 3)        # two tiers on each side
    r3 = m.plat(26, 33, 3)
    r4 = m.plat(41, 46, 3); r5 = m.plat_at(38, 49, r4 + 3)
    m.deco(4, 24, 51)
    L = Level('skirmish2', 1, False, m)
    skirmish_common(L, [2, 5], [50, 53], 3, 52, [(15, r2), (29, r3), (44, r5)],
                    [(15, r1), (18, r2), (29, r3), (36, None), (40, r5), (43, r4), (6, None), (24, None)],
                    [(15, r2, 3, 20, ['rocket', 'laser']), (44, r5, 3, 20, ['flame', 'grenade']),
                     (29, r3, 6, 25, ['health', 'invincible']), (8, None, 8, 30, ['mg', 'bullettime'])])
    return L


def skirm_3():
    m = Map(52).terrain([8, 'u', 'u', 8, 'd', 'd', 8, 'u', 'u', 8, 'd', 'd'], base=1)
    r1 = m.plat(13, 18, 3); r2 = m.plat(25, 30, 3); r3 = m.plat(37, 42, 3)
    m.deco(3, 22, 50)
    L = Level('skirmish3', 2, False, m)
    skirmish_common(L, [2, 4], [47, 49], 3, 48, [(15, r1), (27, None), (39, r3)],
                    [(15, r1), (21, None), (27, r2), (33, None), (39, r3)],
                    [(27, r2, 3, 15, ['mg', 'flame']), (5, None, 6, 25, ['health']), (46, None, 6, 25, ['health']),
                     (21, None, 9, 30, ['quad', 'rocket', 'life'])])
    return L


def skirm_4():
    m = Map(60).terrain([14, 'u', 10, 'd', 4, 'u', 10, 'd', 14])
    r1 = m.plat(6, 11, 3); r5 = m.plat(18, 23, 3)
    r2 = m.plat(36, 41, 3); r3 = m.plat_at(33, 44, r2 + 3)
    r4 = m.plat(48, 53, 3)
    m.ceiling(0, 59)
    m.deco(3, 14, 30, 57)
    L = Level('skirmish4', 3, False, m)
    skirmish_common(L, [2, 4], [55, 57], 3, 56, [(8, r1), (38, r3), (50, r4)],
                    [(8, r1), (20, r5), (30, None), (38, r2), (40, r3), (50, r4)],
                    [(39, r3, 3, 20, ['rocket', 'laser', 'quad']), (10, None, 5, 20, ['health', 'mg']),
                     (51, None, 5, 20, ['health', 'mg']), (29, None, 8, 30, ['grenade', 'flame', 'invincible'])])
    return L


SKIRMISH = [skirm_1, skirm_2, skirm_3, skirm_4]


# ---------------------------------------------------------------------------------------------
def cross_checks(story_parsed):
    """rules over the whole story: every enemy type, boss, friend, rival, static object, pickup kind, environment"""
    kinds, statics, bonus_types, envs = set(), set(), set(), set()
    for i, L in enumerate(story_parsed):
        envs.add(STORY_ENVS[i])
        kinds |= {d['kind'] for d in L['defs']}
        statics |= {o['frame'] for o in L['objs'] if o['ot'] == OT_STATIC}
        bonus_types |= {t for t, _ in L['bonuses']}
        shown = [a[2] for ev in L['events'] for a in ev['actions'] if a[0] == A_PANEL]
        assert sorted(shown) == sorted(STORY_PANELS[i]), 'level %d shows %s' % (i + 1, shown)
    assert set(range(K_ALIEN, K_SAT + 1)) <= kinds, 'every enemy type 0..6'
    assert {K_TOILET, K_MAITE, K_RIVAL} <= kinds and (kinds & {0, 1}), 'bosses, rival, team-mate'
    assert {CRATE, EGG, FREEZER, ARROW, CARRIER} <= statics, 'every static object'
    assert set(range(1, 11)) | {12, 14} <= bonus_types, 'every pickup kind, air strike, walker'
    assert envs == {0, 1, 2, 3}


def read_lang(path):
    """lang.dat (OObject.init): s32 count, count x readUTF"""
    with open(path, 'rb') as fh:
        data = fh.read()
    r = In(data)
    out = []
    for _ in range(r.s32()):
        n = struct.unpack_from('>H', data, r.p)[0]
        out.append(data[r.p + 2:r.p + 2 + n].decode('utf-8', errors='surrogatepass'))
        r.p += 2 + n
    return out


def check_story_texts(lang_path):
    """story panels (InGame.story_nextString): "$" digit text ... with no empty page, or getStrings("") throws"""
    if not os.path.exists(lang_path):
        print('note: %s not there yet, story texts not checked' % lang_path)
        return
    texts = read_lang(lang_path)
    page = re.compile(r'^(\$[0-9][^$]+)+$')
    for sid in sorted({i for ids in STORY_PANELS for i in ids}):
        assert sid < len(texts) and page.match(texts[sid]), 'lang.dat text %d is not a story text: %r' % (
            sid, texts[sid] if sid < len(texts) else None)


def main():
    args = sys.argv[1:]
    os.makedirs(OUT, exist_ok=True)
    enemies = build_enemies()
    check_enemies(enemies)
    files = {'Enemies.dat': enemies}
    levels = []
    for i, f in enumerate(STORY):
        L = f()
        assert L.env == STORY_ENVS[i] and L.name == 'level%d' % (i + 1)
        assert L.panels == STORY_PANELS[i], (L.name, L.panels)
        levels.append(L)
    for i, f in enumerate(SKIRMISH):
        L = f()
        assert L.env == SKIRMISH_ENVS[i] and L.name == 'skirmish%d' % (i + 1)
        levels.append(L)
    if args and args[0] == '--show':
        for L in levels:
            if L.name in args[1:] or len(args) == 1:
                print(L.name, 'env', L.env)
                ruler = ''.join(str(x // 10 % 10) if x % 10 == 0 else ' ' for x in range(L.m.w))
                print(ruler)
                print('\n'.join(L.m.rows()))
        return
    parsed = []
    for L in levels:
        data = L.build()
        P = check_level(L.name, data, L.env, L.is_story)
        if L.is_story:
            parsed.append(P)
        files[L.name + '.dat'] = data
    cross_checks(parsed)
    check_story_texts(os.path.join(OUT, 'lang.dat'))
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
    for L in levels:
        nodes = compute_nodes(L.m.w, L.m.h, to_columns(L.m))[0]
        print('%-10s env %d  %3dx%-2d  %2d objects %2d enemy defs %2d events %d nodes  %5d bytes' % (
            L.name, L.env, L.m.w, L.m.h, len(L.objs), len(L.defs), len(L.events), len(nodes),
            len(files[L.name + '.dat'])))
    print('Enemies.dat %d bytes; all files parsed back and checked' % len(enemies))


if __name__ == '__main__':
    main()
