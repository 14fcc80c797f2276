#!/usr/bin/env python3
"""Writes the level data the game loads when a level starts, into src/main/resources:

  /lvl1.png .. /lvl12.png   levels (GameCanvas.loadLevel; all twelve share the layout below)
  /w/w<t>.png               one flat-colour 64x64 texture per texture index the layout and models use
  /u0.png, /cu.png          sprite atlas and its region table (particles, shots)
  /s1.png .. /s12.png       level scripts (ScriptRunner.loadScript): one byte = no command
  /tg.png, /hh.png          level texts: intro and terminal pages, level titles
  /o/o<type>.png, /oi.png   object models (one flat-coloured box per object type used) and flags

Run from anywhere: python3 src/build/levels.py   (stdlib only; the files are committed)

Coordinates are world units, x east, y north, z up; every value is stored as an unsigned 16-bit
little-endian number and shifted << 16 on load, so keep them in 0..32767 (higher values wrap to
negative). A room is an axis-aligned box. Each side is a wall with a texture, or left out of `tex`
and then it must be covered by a portal to a neighbouring box of the same cross-section there.
The player stands 160 above the floor with the eye 70 higher: rooms need a ceiling above 230.
"""
import os
import struct
import zlib

# ---------------------------------------------------------------------------------------------
# The layout: three rooms in an L and a door room D between B and C, joined by whole-wall portals.
#
#        y
#   2100 +--------+
#        |   C    |        C (3): exit room
#   1100 +--------+
#        |   D    |        D (2): door room (two door halves, GameCanvas.updateDoors)
#   1000 +--------+--------+
#        |   A    |   B    |     P (4): a pit over B, the whole of B's ceiling (the turret's)
#      0 +--------+--------+ x
#        0      1000     2000
#
# tex: texture index per side (7..49; each a different flat colour), light: face brightness
# (70..255).
HEIGHT = 400
ROOMS = [
    dict(name="A", box=(0, 0, 0, 1000, 1000, HEIGHT),
         tex=dict(floor=10, ceiling=11, west=12, south=13, north=14)),
    dict(name="B", box=(1000, 0, 0, 2000, 1000, HEIGHT),
         tex=dict(floor=15, south=17, east=18)),
    dict(name="D", box=(1000, 1000, 0, 2000, 1100, HEIGHT),
         tex=dict(floor=15, ceiling=16, west=17, east=18)),
    dict(name="C", box=(1000, 1100, 0, 2000, 2100, HEIGHT),
         tex=dict(floor=19, ceiling=20, west=21, north=22, east=23)),
    dict(name="P", box=(1000, 0, HEIGHT, 2000, 1000, HEIGHT + 100),
         tex=dict(ceiling=16, west=17, south=17, north=17, east=18)),
]
PORTALS = [("A", "B"), ("B", "D"), ("D", "C"), ("B", "P")]   # pairs of rooms sharing a whole side
LIGHT = dict(floor=200, ceiling=160, wall=240)

# Start: position of the feet (z is put onto the floor) and heading in the engine's degrees:
# heading h faces (-sin h, -cos h), so 0 faces south (-y), 90 west, 180 north, 270 east.
START = (250, 500, 0)
HEADING = 270
PITCH = 0                    # 0 = level, > 0 looks up
EXIT_ROOM = "C"              # entering this room ends the level (GameCanvas.checkLevelExit)
ROUTE = ["A", "B", "D", "C"]   # rooms in the order the player passes them (enemy respawn rooms)
LIGHTS = [(500, 500, 300), (1500, 500, 300), (1500, 1600, 300)]   # light points (x, y, z)

# Object types (/o/o<type>, GameCanvas.loadObjectFrames) and what the code does with them
PROP, LIFT = 1, 40           # a plain object with no behaviour; a lift (moved by a switch or script)
DOOR_UP, DOOR_DOWN = 3, 4    # door halves: 3 slides up, 4 down when an actor is within 450 of the
                             # door room's centre (updateDoors; the room's doorStates entry is 1 while closed)
CONSOLE, TURRET = 12, 31     # a terminal opens menu screen 25 within 400 (checkTerminalProximity);
                             # a turret opens and fires at the player (CreatureAi.updateTurrets):
HATCH_N, HATCH_S = 32, 33    # it stands in a pit room with these two hatches, which slide apart (to
                             # the pit's centre y +- 150) before it drops into the room below
WEAPON = 51                  # 51 + N: weapon N (1..4) pickup, ammo once the weapon is held
                             # (pickUpNearbyWeapons, pickUpWeapon); at an enemy's feet: its weapon
# Per room, level 1 only: objects (x, y, z, yaw, pitch, type 0..58, light, 0) and enemies (x, y, z,
# kind 1..4 (+10/+20/+30 = kind 1 with skin 2/3/4), yaw). Pickups are taken within 290 of
# |dx| + |dy| + |dz| with the player's z 160 above the floor: stand within 130 of them.
OBJECTS = [
    [(500, 500, 0, 0, 0, WEAPON + 1, 200, 0),          # pistol on the start path
     (750, 500, 0, 0, 0, WEAPON + 1, 200, 0),          # and its ammo
     (80, 920, 0, 0, 0, CONSOLE, 200, 0)],            # terminal in the far corner
    [(1500, 500, 0, 0, 0, WEAPON + 1, 200, 0)],        # the soldier's pistol
    [(1500, 1050, 0, 0, 0, DOOR_UP, 200, 0),
     (1500, 1050, 0, 0, 0, DOOR_DOWN, 200, 0)],
    [],
    [(1850, 500, HEIGHT + 44, 0, 0, TURRET, 200, 0),  # over B's far end: out of reach (~500) from A
     (1850, 500, HEIGHT, 0, 0, HATCH_N, 200, 0),
     (1850, 500, HEIGHT, 0, 0, HATCH_S, 200, 0)],
]
# Teams by skin (GameState.skin): 1 and 2 are the player's side (kind 1, 11), 3 and 4 fight the
# player (kind 21, 31; CreatureAi.assignTarget, GameCanvas.damageActor) and score when hit.
ENEMIES = [[], [(1500, 500, 0, 21, 90)], [], [], []]      # a hostile soldier facing west, toward A
# Levels 6 and 7, made for the vehicle (kind 3; boarded with key 0 there only: GameCanvas.boardNearbyVehicle,
# CreatureAi.boardNearbyVehicle, within 400 of |dx| + |dy| + |dz|, its origin 104 above a soldier's): an empty one
# past the start for the player, a soldier in B beside a second one, which it boards, two soldiers in C, and a
# wreck (kind 4: a destroyed vehicle turns into it, and the game loads /un4 only for a level placing one; kept
# the last record, as respawnFallen revives the last actor).
VEHICLE, WRECK = 3, 4
VEHICLE_ENEMIES = [[(600, 500, 0, VEHICLE, 270)], [(1650, 500, 0, 21, 90), (1800, 500, 0, VEHICLE, 90)], [],
                   [(1300, 1700, 0, 21, 0), (1700, 1800, 0, 21, 0), (1200, 1950, 0, WRECK, 0)], []]
# Levels 2 and 3: two soldiers of the player's side by the start (kind 1 and 11, skins 1 and 2; key * gives them
# orders, GameCanvas.orderSquad; an enemy in their line of sight, CreatureAi.canSeeActor, takes them off the
# order), in level 3 the second enemy kind (kind 2) in C, behind D's door; pickups: weapons 2 and 3 in level 2,
# weapon 4 in level 3.
SQUAD_ENEMIES = {2: [[(300, 250, 0, 1, 270), (300, 750, 0, 11, 270)], [], [], [], []],
                 3: [[(300, 250, 0, 1, 270), (300, 750, 0, 11, 270)], [], [], [(1300, 1800, 0, 2, 180),
                     (1700, 1700, 0, 2, 180)], []]}
SQUAD_OBJECTS = {2: [[(600, 250, 0, 0, 0, WEAPON + 2, 200, 0)], [(1500, 800, 0, 0, 0, WEAPON + 3, 200, 0)]],
                 3: [[(600, 250, 0, 0, 0, WEAPON + 4, 200, 0), (750, 250, 0, 0, 0, WEAPON + 4, 200, 0)], []]}
# They end only within 500 of a point of their own, in the exit room (GameCanvas.checkLevelExit): there the
# layout is moved to put C's centre on it. The code sums two box sides (room centres), so every room's
# min + max must stay within -32768..32767: level 6's layout is also mirrored north-south, C southernmost.
EXITS = {6: ((-5267, -16176), True), 7: ((-14770, -6900), False)}

# Flat texture colours (R, G, B), never black: colour 0 is drawn transparent by some paths.
COLOURS = {
    10: (150, 110, 70), 11: (200, 200, 190), 12: (200, 40, 40), 13: (40, 160, 40), 14: (40, 60, 200),
    15: (90, 90, 90), 16: (180, 200, 230), 17: (230, 200, 30), 18: (200, 40, 200), 19: (60, 120, 120),
    20: (230, 230, 130), 21: (240, 130, 30), 22: (30, 200, 220), 23: (130, 80, 200),
    24: (250, 250, 250), 25: (120, 60, 20), 26: (60, 60, 60), 27: (150, 150, 170), 28: (20, 90, 20),
    29: (200, 120, 0), 30: (200, 20, 20),
}
# Skins (/w/w1../w/w6, 128x128): a unit model's face with a texture up to 6 is drawn with the actor's skin
# (GameState.skin): kind 1 skins 1-4 (1 and 2 the player's side), kind 2 skin 5, kinds 3 and 4 skin 6
SKINS = {1: (40, 70, 200), 2: (40, 160, 160), 3: (190, 40, 40), 4: (120, 30, 60), 5: (150, 40, 170),
         6: (60, 110, 40)}

LEVEL_COUNT = 12
# What each level's own code (GameCanvas) indexes by number: rooms
# (doorStates[r] in updateNearbyInteraction / applyTriggers), lifts (`liftTable`, three
# entries per object of type 40..43, read as liftTable[3 i + 2] for lift i) and objects (objects[i]).
# Those levels get closed filler rooms, reached by no portal, up to that room count; the lifts and
# other objects stand in the first filler room, where the player never comes.
NEEDS = {
    2: dict(rooms=33),                         # doorStates[9], [32]
    3: dict(rooms=40, lifts=1),                # liftTable[2]; doorStates[39]
    4: dict(rooms=31, objects=14),             # doorStates[15], [30]; liftTable[2]; objects[0], [13] (lights)
    5: dict(rooms=22),                         # doorStates[18], [21]
    6: dict(lifts=1),                          # liftTable[2]
    8: dict(lifts=1),                          # liftTable[2]
    9: dict(rooms=45, lifts=1),                # doorStates[44]; liftTable[2]
    10: dict(rooms=46, lifts=3),               # doorStates[42], [45]; liftTable[2], [5], [8]
    11: dict(rooms=66, lifts=11),              # doorStates[65]; liftTable[2 + 3 i] for i < 11
}
FILLER = dict(size=(100, 100, 300), at=(5000, 5000), tex=10)
# Level 4 is made for the lift and the switch its code places: a lift (liftTable[2]) starts when key 0
# is pressed within 300 of (67, 10), and room 15's door, locked by the level's script, opens with
# key 0 within 300 of (1350, 590). So there D stands at index 15, and west of A a shaft rises two
# storeys: the lift fills its foot W, carries a rider through S and stops at the floor of T, the
# exit (GameCanvas.updateLifts stops a lift when it has entered a room twice).
LIFT_LEVEL, SWITCH_ROOM = 4, 15
SHAFT = [dict(name="W", box=(-300, 0, 0, 0, 1000, HEIGHT), tex=dict(floor=10, west=12, south=13, north=14)),
         dict(name="S", box=(-300, 0, HEIGHT, 0, 1000, 2 * HEIGHT), tex=dict(west=21, south=22, north=23, east=17)),
         dict(name="T", box=(-300, 0, 2 * HEIGHT, 0, 1000, 3 * HEIGHT),
              tex=dict(ceiling=11, west=12, south=13, north=14, east=18))]
SHAFT_PORTALS = [("A", "W"), ("W", "S"), ("S", "T")]
LIFT_OBJECT = (-150, 500, 0, 0, 0, LIFT, 200, 0)
# Level scripts (ScriptRunner: one command a line, "<letter> <args,...>"; the player waits while it
# runs). Level 4's locks room 15's door (w room,dz,10), then shows it from room C: the camera set
# (a x,y,z,pitch,yaw), moved 5 a frame for 41 frames (j frames,count repeats the next commands;
# l 4,dy), held 26 frames (n 0 does nothing), and set back to the start view.
SCRIPTS = {LIFT_LEVEL: ["w 15,0,10", "a 1500,1900,230,270,0", "j 40,1", "l 4,-5", "j 25,1", "n 0",
                        "a %d,%d,230,270,%d" % (START[0], START[1], HEADING)]}
# Object models (/o/o<type>): a box (-hx..hx, -hy..hy, z0..z1) of one texture per type
MODELS = {PROP: (25, 25, 0, 50, 24), LIFT: (150, 500, -20, 0, 25), WEAPON + 1: (20, 8, 0, 20, 26),
          WEAPON + 2: (30, 8, 0, 20, 26), WEAPON + 3: (35, 10, 0, 25, 26), WEAPON + 4: (40, 12, 0, 30, 26),
          DOOR_UP: (500, 20, 150, 400, 27), DOOR_DOWN: (500, 20, 0, 150, 27),
          CONSOLE: (20, 20, 0, 120, 28), TURRET: (20, 20, -40, 0, 29),
          HATCH_N: (150, 75, 0, 8, 27), HATCH_S: (150, 75, 0, 8, 27)}
# Models the code draws as effects, loaded only when a level holds an object of that type: they
# stand in the first filler room. 44..51 gibs (emitParticle), 56/57 shots (renderSprites: 56 + the
# shot's kind), 58 a spent shell.
EFFECTS = list(range(44, 52)) + [56, 57, 58]
MODELS.update({t: (6, 6, 0, 12, 30) for t in range(44, 52)})
MODELS.update({56: (3, 3, -3, 3, 29), 57: (6, 6, -6, 6, 29), 58: (2, 2, 0, 6, 17)})
# Enemy models (/un<k>): per kind its pose count (EnvelopeSequencer.poseTables), a box (hx, hy, z0, z1; the
# hit volume round the origin, MathUtil) the same in every pose, and its texture
UNIT = {1: (43, (20, 20, -160, 100), 1), 2: (35, (20, 20, -160, 100), 5), 3: (12, (90, 90, -264, 100), 6),
        4: (4, (90, 90, -264, -120), 6)}
# Weapon images /fp1../fp11 (GameCanvas.loadWeaponImages, drawSprite): flat grey blocks
WEAPON_IMAGE = dict(size=(40, 48), colour=(90, 90, 100))
TITLES = ["Level %d" % n for n in range(1, LEVEL_COUNT + 1)]
INTRO = "Find the way out.=Walk through the rooms to the far one."
TERMINAL = "Mission: reach the exit room."

# ---------------------------------------------------------------------------------------------
HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "main", "resources")

# Inward normals by side, 1/10000 units, and the order they are written in.
NORMALS = dict(west=(1, 0, 0), east=(-1, 0, 0), south=(0, 1, 0), north=(0, -1, 0),
               floor=(0, 0, 1), ceiling=(0, 0, -1))
SIDES = list(NORMALS)
# UV pairs (stored as 100 * texture fraction; loaded as 64 * v / 100)
UVS = [(0, 0), (100, 0), (0, 100), (100, 100)]


def u16(*values):
    return b"".join(struct.pack("<H", v & 0xFFFF) for v in values)


def side_quad(box, side):
    """The four corners of a side of the box: c0, c1, c2, c3 as a 2x2 grid (lo/hi of the two
    axes in the side's plane, second axis fastest), the corner order portals are stored in."""
    x1, y1, z1, x2, y2, z2 = box
    if side in ("west", "east"):
        x = x1 if side == "west" else x2
        return [(x, y1, z1), (x, y1, z2), (x, y2, z1), (x, y2, z2)]
    if side in ("south", "north"):
        y = y1 if side == "south" else y2
        return [(x1, y, z1), (x1, y, z2), (x2, y, z1), (x2, y, z2)]
    z = z1 if side == "floor" else z2
    return [(x1, y1, z), (x1, y2, z), (x2, y1, z), (x2, y2, z)]


def room_mesh(room):
    """Vertices, faces (a, b, c, uvA, uvB, uvC, texture, light) and collision planes
    (normal index, face index) of a box room; each side is two triangles of its own 4 vertices."""
    verts, faces, planes = [], [], []
    for side, tex in room["tex"].items():
        base = len(verts)
        verts += side_quad(room["box"], side)
        light = LIGHT.get(side, LIGHT["wall"])
        planes.append((SIDES.index(side), len(faces)))
        # triangles c0 c1 c3 and c0 c3 c2; UVs: c0 (0,0), c1 (0,1), c2 (1,0), c3 (1,1)
        faces.append((base, base + 1, base + 3, 0, 2, 3, tex, light))
        faces.append((base, base + 3, base + 2, 0, 3, 1, tex, light))
    return verts, faces, planes


def shared_side(a, b):
    """The side of room a that touches room b, and its corners."""
    for side in SIDES:
        other = {"west": "east", "east": "west", "south": "north", "north": "south",
                 "floor": "ceiling", "ceiling": "floor"}[side]
        quad = side_quad(a["box"], side)
        if sorted(quad) == sorted(side_quad(b["box"], other)):
            return side, quad
    raise ValueError("rooms %s and %s share no whole side" % (a["name"], b["name"]))


def filler_rooms(count):
    """Closed boxes in a row away from the layout, reached by no portal."""
    w, d, h = FILLER["size"]
    x0, y0 = FILLER["at"]
    return [dict(name="filler%d" % i, box=(x0 + 2 * w * i, y0, 0, x0 + 2 * w * i + w, y0 + d, h),
                 tex={side: FILLER["tex"] for side in SIDES}) for i in range(count)]


def mover(level):
    """The level's own place for a point (x, y) of the layout and a heading (EXITS)."""
    if level not in EXITS:
        return lambda x, y: (x, y), lambda h: h
    (ex, ey), flip = EXITS[level]
    cx, cy = [(ROOMS[3]["box"][i] + ROOMS[3]["box"][i + 3]) // 2 for i in (0, 1)]
    s = -1 if flip else 1
    return lambda x, y: (x - cx + ex, s * (y - cy) + ey), lambda h: (180 - h) % 360 if flip else h


def moved_room(room, move):
    (x1, y1), (x2, y2) = move(*room["box"][0:2]), move(*room["box"][3:5])
    swap = dict(north="south", south="north") if y1 > y2 else {}
    return dict(room, box=(min(x1, x2), min(y1, y2), room["box"][2], max(x1, x2), max(y1, y2), room["box"][5]),
                tex={swap.get(k, k): v for k, v in room["tex"].items()})


def level_data(level):
    need = NEEDS.get(level, {})
    move, turn = mover(level)
    lifts = need.get("lifts", 0)
    store = [LIFT] * lifts + [PROP] * (need.get("objects", 0) - lifts) + EFFECTS  # filler room objects
    rooms, portals, exit_room, placed = ROOMS, PORTALS, EXIT_ROOM, {}
    if level == 1:
        placed = {r["name"]: (o, e) for r, o, e in zip(ROOMS, OBJECTS, ENEMIES)}
    if level == LIFT_LEVEL:
        a = dict(ROOMS[0], tex={k: v for k, v in ROOMS[0]["tex"].items() if k != "west"})
        rooms = [a, ROOMS[1]] + [None] * (SWITCH_ROOM - 2) + ROOMS[2:] + SHAFT
        portals, exit_room = PORTALS + SHAFT_PORTALS, SHAFT[-1]["name"]
        placed = {"W": ([LIFT_OBJECT], []), "D": (OBJECTS[2], [])}
    if level in SQUAD_ENEMIES:
        placed = {r["name"]: (o, e)
                  for r, o, e in zip(ROOMS, SQUAD_OBJECTS[level] + OBJECTS[2:], SQUAD_ENEMIES[level])}
    if level in EXITS:
        placed = {r["name"]: ([], e) for r, e in zip(ROOMS, VEHICLE_ENEMIES)}
    rooms = [r and moved_room(r, move) for r in rooms]
    for name, (objs, enemies) in placed.items():
        placed[name] = ([move(*o[0:2]) + (o[2], turn(o[3])) + o[4:] for o in objs],
                        [move(*e[0:2]) + (e[2], e[3], turn(e[4])) for e in enemies])
    fillers = filler_rooms(max(need.get("rooms", 0) - len([r for r in rooms if r]), 1))
    x, y = (c + s // 2 for c, s in zip(FILLER["at"], FILLER["size"]))
    placed[fillers[0]["name"]] = ([(x, y, 0, 0, 0, t, 200, 0) for t in store], [])
    rooms = [r or fillers.pop(0) for r in rooms] + fillers
    names = [r["name"] for r in rooms]
    objects = [placed.get(n, ([], []))[0] for n in names]
    enemies = [placed.get(n, ([], []))[1] for n in names]
    portals = [(names.index(a), names.index(b)) for a, b in portals]
    out = bytearray()
    out += u16(1, names.index(exit_room))                     # u16 count + rooms: [0] is the exit room
    out += u16(*move(*START[0:2]), START[2])
    out += u16(PITCH, (360 - turn(HEADING)) % 360)       # loaded as pitch 270 - p, heading 360 - h
    out += u16(len(rooms))
    out += u16(3 * len(SIDES))
    for side in SIDES:
        out += u16(*(10000 * c for c in NORMALS[side]))
    out += u16(2 * len(UVS))
    for uv in UVS:
        out += u16(*uv)
    for i, room in enumerate(rooms):
        open_sides = [shared_side(rooms[a], rooms[b])[0] if a == i else shared_side(rooms[b], rooms[a])[0]
                      for a, b in portals if i in (a, b)]
        assert sorted(open_sides + list(room["tex"])) == sorted(SIDES), "room %s: walls + portals" % room["name"]
        verts, faces, planes = room_mesh(room)
        out += u16(*room["box"])                   # min x, y, z, max x, y, z
        out += u16(len(verts), len(faces))
        for v in verts:
            out += u16(*v)
        for f in faces:
            out += u16(*f[0:3])
        out += u16(len(planes))
        for p in planes:
            out += u16(*p)
        for f in faces:
            out += u16(*f[3:6])
        out += bytes(f[6] for f in faces)          # u8 texture
        out += bytes(f[7] for f in faces)          # u8 light
    out += u16(len(portals))
    for a, b in portals:
        side, quad = shared_side(rooms[a], rooms[b])
        for corner in quad:
            out += u16(*corner)
        out += u16(*(10000 * abs(c) for c in NORMALS[side]))   # only zero / non-zero counts
        out += u16(a + 1, b + 1)
    out += u16(sum(len(o) for o in objects))
    for objs in objects:
        out += u16(len(objs))
        for o in objs:
            out += u16(*o)
    out += u16(sum(len(e) for e in enemies))
    for room_enemies in enemies:
        out += u16(len(room_enemies))
        for e in room_enemies:
            out += u16(*e)
    out += u16(len(LIGHTS))
    for light in LIGHTS:
        out += u16(*move(*light[0:2]), light[2])
    out += u16(0)                                  # skipped
    out += u16(len(ROUTE), *(names.index(n) for n in ROUTE))
    return bytes(out)


def box_model(hx, hy, z0, z1, tex):
    """An object model (GameCanvas.loadObjectFrames): bounding box (max x, y, z, min x, y, z), 4
    unused u16, vertex, face and UV-pair counts, vertices, faces (a, b, c), per face its outward
    normal (3 signed bytes), UV pairs, per face 3 UV indices, per face a u8 texture. Drawn unculled
    (no flag in /oi), so the winding does not matter."""
    box = (-hx, -hy, z0, hx, hy, z1)
    room = dict(box=box, tex={side: tex for side in SIDES})
    verts, faces, _ = room_mesh(room)
    normals = [-127 * c for side in SIDES for c in NORMALS[side] * 2]   # two triangles a side
    out = bytearray(u16(*box[3:], *box[:3], 0, 0, 0, 0, len(verts), len(faces), len(UVS)))
    for v in verts:
        out += u16(*v)
    for f in faces:
        out += u16(*f[0:3])
    out += struct.pack("%db" % len(normals), *normals)
    for uv in UVS:
        out += u16(*uv)
    for f in faces:
        out += u16(*f[3:6])
    out += bytes(f[6] for f in faces)
    return bytes(out)


def unit_model(kind):
    """An enemy model (GameCanvas.loadUnitFrames): box (6 u16), vertex, face, UV-pair and pose
    counts, per pose its vertices, faces (a, b, c), per pose per face a normal (3 signed bytes), UV
    pairs (stored as 1000 * fraction of 128), per face 3 UV indices and a u16 texture (above 6: a
    plain texture, up to 6 the actor's skin). All poses are the same box around the actor's origin
    (eye level minus 70 for a soldier)."""
    poses, (hx, hy, z0, z1), tex = UNIT[kind]
    box = (-hx, -hy, z0, hx, hy, z1)
    verts, faces, _ = room_mesh(dict(box=box, tex={side: tex for side in SIDES}))
    normals = [-127 * c for side in SIDES for c in NORMALS[side] * 2]
    out = bytearray(u16(*box, len(verts), len(faces), len(UVS), poses))
    for _ in range(poses):
        for v in verts:
            out += u16(*v)
    for f in faces:
        out += u16(*f[0:3])
    out += struct.pack("%db" % (len(normals) * poses), *normals * poses)
    for uv in UVS:
        out += u16(*(c * 49 // 10 for c in uv))       # 0..490: texels 0..62 of 64
    for f in faces:
        out += u16(*f[3:6])
    out += u16(*(f[6] for f in faces))
    return bytes(out)


def sprite(width, height, rgb):
    """A weapon image (GameCanvas.loadWeaponImages): the image format with 4-byte palette entries (entry 0
    transparent) and run-length pixel data (drawSprite: a byte -n then an index = n + 1 pixels),
    one opaque block of colour 1, each row in runs of at most 128 pixels."""
    out = bytearray(b"\0\0\0" + bytes([1, 1, 2, 0, 0, 0, 0, 1]) + bytes(rgb))
    out += struct.pack(">HH", width, height) + b"\0"
    for _ in range(height):
        left = width
        while left:
            n = min(left, 128)
            out += struct.pack("bb", 1 - n, 1) if n > 1 else b"\1"
            left -= n
    return bytes(out)


def image(width, height, palette, pixels):
    """The game's image format (GameCanvas.readPalette / extractImage): 3 ignored bytes, 0 (RGB
    palette entries), 0 (not run-length), palette count, palette, width and height (big-endian),
    one unused byte, then width * height palette indices."""
    out = bytearray(b"\0\0\0" + bytes([0, 0, len(palette)]))
    for rgb in palette:
        out += bytes(rgb)
    out += struct.pack(">HH", width, height) + b"\0"
    out += bytes(pixels)
    return bytes(out)


def png(width, height, rgb):
    """A plain PNG of one colour (Image.createImage)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def text(lines):
    return ("\r\n".join(lines) + "\r\n").encode("ascii")


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    assert len(OBJECTS) == len(ROOMS) == len(ENEMIES)
    types = {o[5] for room in OBJECTS + sum(SQUAD_OBJECTS.values(), []) for o in room} | {PROP, LIFT} | set(EFFECTS)
    assert types <= set(MODELS), "a model per object type"
    used = sorted({t for r in ROOMS + SHAFT + filler_rooms(1) for t in r["tex"].values()}
                  | {MODELS[t][4] for t in types})
    assert all(6 < t < 50 for t in used) and set(used) <= set(COLOURS)
    for n in range(1, LEVEL_COUNT + 1):
        write("lvl%d.png" % n, level_data(n))
        write("s%d.png" % n, text(SCRIPTS[n]) if n in SCRIPTS else b" ")   # no \r: no command
    for t in used:
        write("w/w%d.png" % t, image(64, 64, [COLOURS[t]], [0] * 64 * 64))
    for t, rgb in SKINS.items():
        write("w/w%d.png" % t, image(128, 128, [rgb], [0] * 128 * 128))
    for kind in sorted(types):
        write("o/o%d.png" % kind, box_model(*MODELS[kind]))
    write("oi.png", bytes(4 * 59))                 # 4 flag bytes per object type 0..58: none set
    # 21 -> un1
    for kind in sorted({e[3] % 10 for room in ENEMIES + VEHICLE_ENEMIES + SQUAD_ENEMIES[3] for e in room}):
        write("un%d.png" % kind, unit_model(kind))
    for i in range(1, 12):
        write("fp%d.png" % i, sprite(*WEAPON_IMAGE["size"], WEAPON_IMAGE["colour"]))
    # sprite atlas: 64x64, index 0 transparent black, 1 grey; 20 regions of 8x8 (x, y, w, h, and
    # the half width and half height in world units)
    write("u0.png", image(64, 64, [(0, 0, 0), (160, 160, 160)], [1] * 64 * 64))
    write("cu.png", bytes(v for i in range(20) for v in (8 * (i % 8), 8 * (i // 8), 8, 8, 8, 8)))
    # muzzle flash while the player fires (GameCanvas2.drawMuzzleFlash, MenuView.drawSprite): /ccu an image, /ccc
    # 6 bytes a weapon 0..4 (source x, y, width, height, offset from the weapon image's top left; y less 34)
    write("ccu.png", png(16, 16, (255, 220, 60)))
    write("ccc.png", bytes(v & 255 for _ in range(5) for v in (0, 0, 16, 16, 12, -44)))
    # tg: line L-1 level L's message pages (fields split at '='; GameCanvas.loadMessagePages), and line
    # L + 10 (at most 18) its mission text on a terminal (MenuView.enterMissionText): 19 lines, line 11
    # both level 12's pages and level 1's mission text
    write("tg.png", text([INTRO] * (LEVEL_COUNT - 1) + [TERMINAL] * 8))
    write("hh.png", text(TITLES))


if __name__ == "__main__":
    main()
