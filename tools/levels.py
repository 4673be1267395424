#!/usr/bin/env python3
"""Writes the level data the loaders read: /Config, /Map + /Map_0, /Scene + /Scene_0 (src/main/resources).

Run from anywhere: python3 tools/levels.py. Formats: Game.loadResources (/Config), Game level stages 3 and 5
(/Map, /Scene), Actor.loadSprites (actors), Actor.loadPaths (path records), the script loader (/Scene scripts).
Each level is a dict built by level(n); edit a level's own function, then run this again.
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
SLOTS, RESIDENT, LEVELS, TYPES = 90, 10, 9, 127


def config():
    out = bytes([SLOTS, RESIDENT, LEVELS]) + bytes(range(LEVELS))
    for lv in range(LEVELS):
        # 0 = the slot is not loaded on that level: slot 6 (the boss's crosshair and missile trail) only on level 8,
        # slot 68 (far parallax) only on level 0
        out += b"".join(struct.pack(">i", 0 if (s == 6 and lv != 8) or (s == 68 and lv) else 1) for s in range(SLOTS))
    anim = [0] * TYPES
    bucket = [50] * TYPES    # default render bucket per actor type
    flags = [0] * TYPES      # bit 0: Actor.hasFlag
    flags[9] = 1
    return out + bytes([TYPES]) + bytes(anim) + bytes(bucket) + bytes(flags)


def index(sizes):
    """The index file of one group (0): entry count, cumulative end offsets, group ids."""
    out, end = struct.pack(">h", len(sizes)), 0
    for s in sizes:
        end += s
        out += struct.pack(">i", end)
    return out + bytes(len(sizes))


def tile_map(rows, codes=None):
    """Three layers of the rows' size; only layer 2, the collision layer, has cells: '#' = 1 (solid), '.' = empty,
    other characters by codes."""
    codes = dict({"#": 1, ".": -1}, **(codes or {}))
    h, w = len(rows), len(rows[0])
    out = bytes([3, 0])
    for layer in range(3):
        cells = [codes[c] if layer == 2 else -1 for r in rows for c in r]
        out += struct.pack(">bhh", -1, w, h) + struct.pack(">%dh" % len(cells), *cells)
    return out


def actor(type, slot, action, x, y, box=(-20, -40, 20, 0), frame=0, params=()):
    return struct.pack(">hb9h", type, len(params), frame, slot, action, x, y, *box) + \
        struct.pack(">%dh" % len(params), *params)


def path(nodes, loop=-1):
    """nodes: (x, y, actionType, wait, ally id); loop: the node index to go back to at the end, or -1."""
    return bytes([len(nodes)]) + b"".join(struct.pack(">hhBBbb", x, y, a, w, 0, ally) for x, y, a, w, ally in nodes) + \
        struct.pack(">b", loop)


def scene(bg, actors, paths=(), scripts=()):
    out = struct.pack(">i3h", 0, 0, 0, bg) + struct.pack(">hh", len(actors), 0) + b"".join(actors)
    out += struct.pack(">h", 0) + bytes([len(paths)]) + b"".join(paths)
    return out + bytes([len(scripts)]) + b"".join(scripts)


def plain_room(w):
    return ["#" + "." * (w - 2) + "#"] * 3 + ["#" + "." * 11 + "#####" + "." * (w - 18) + "#"] + \
        ["#" + "." * (w - 2) + "#"] * 4 + ["##" + "." * (w - 3) + "#"] * 2 + ["#" * w] * 2


PLAIN_ROOM = plain_room(32)


def flow_actors(exit_x=540):
    """Triggers (type 5) on the floor of the plain room: a checkpoint (action 1) past the player's start, the exit
    (action 4) by the right wall."""
    return [actor(5, 11, 1, 200, 199, box=(-10, -40, 10, 0)), actor(5, 11, 4, exit_x, 199, box=(-10, -40, 10, 0))]


def level(n):
    """One plain room: floor, walls, a step by the left wall, the player, an enemy patrolling the platform above,
    a checkpoint and the exit."""
    if n == 0:
        return new_game_level()
    if n == 6:
        return timed_level()
    if n == 5:
        return level5()
    if n == 4:
        return level4()
    if n == 3:
        return level3()
    if n == 7:
        return level7()
    if n == 1:
        return level1()
    if n == 2:
        return level2()
    if n == 8:
        return level8()
    return flow_room([])


def flow_room(extra):
    """The plain room with the level flow's triggers and the extra actors."""
    return dict(map=tile_map(PLAIN_ROOM), scene=scene(6, [
        actor(7, 10, 54, 59, 199, frame=8, box=(-20, -40, 20, 0)),
        actor(9, 14, 0, 259, 59, frame=9, params=(0, 0, 0, 0)),
    ] + flow_actors() + extra, paths=[path([(259, 59, 31, 0, -1), (319, 59, 31, 0, -1)], loop=0)]))


GUARD_ROOM = ["#" + "." * 46 + "#"] * 8 + ["##" + "." * 45 + "#"] * 2 + ["#" * 48] * 2
# Right of level 4's room, behind its wall: a hall (x 960-1380) and a room for each enemy kind (Enemy params[0]) that no
# other level places, (kind, width in views), each room closed by a wall. The view locks to the 280 px columns of the
# map (Fighter, room locking), so each room starts at one: its enemy steps (is on screen) as the room's plan says. A
# door by the start leads to the hall, and a door in the hall to each room.
KIND_ROOMS = [(9, 2), (3, 2), (1, 2), (2, 1), (4, 1), (5, 1), (7, 1), (8, 1)]


def door(x, partner):
    """A door (63) that up (params 0) takes the player to its partner (params 1); 6/7 his enter/leave actions + 1."""
    return actor(63, 20, 0, x, 199, frame=8, params=(1, partner, 0, 0, 0, 0, 97, 98, 0, 0, 0))


def kind_rooms(first, first_path):
    """The hall and rooms right of the guard room: their map columns, and the doors, enemies and paths in them (actor
    indices from first, path indices from first_path). Each room's enemy is met from its door at the room's left end:
    9 waits facing it in the next view, its box (what steps it) reaching into the first; 3 faces it from the next view;
    1 patrols away from it and back (sight 400, beyond a guard's 310); 2 stands with its back to it (251: sight 90 all
    round); 4 (animation 60: 251) stands with its back to a plane switch it overlaps, right of a stance-2 zone; 5, 7 and
    8 patrol beyond a stance-2 zone (as the heavy guard on level 6), 5 and 7 (layer 70) with a plane switch at its left
    end, as on level 6, where a player in stance 2 is on their plane."""
    cols = ["." * 21 + "#"] * 10 + ["#" * 22] * 2
    actors, paths = [door(70, first + 1), door(1000, first)], []
    for i, (kind, views) in enumerate(KIND_ROOMS):
        x0 = 1400 + 280 * sum(v for _, v in KIND_ROOMS[:i])
        cols = [c + ("." * (14 * views - 1) + "#" if r < 10 else "#" * 14 * views) for r, c in enumerate(cols)]
        here = first + len(actors)
        actors += [door(1040 + 40 * i, here + 1), door(x0 + 40, here)]
        if kind == 9:
            actors.append(actor(9, 14, 0, x0 + 360, 199, box=(-100, -40, 100, 0), frame=9, params=(9, -1, 0, 0)))
        elif kind == 3:
            actors.append(actor(9, 14, 0, x0 + 400, 199, frame=9, params=(3, -1, 0, 0)))
        elif kind == 1:
            actors.append(actor(9, 14, 0, x0 + 200, 199, frame=8, params=(1, first_path + len(paths), 0, 0)))
            paths.append(path([(x0 + 200, 199, 31, 0, -1), (x0 + 400, 199, 34, 20, -1), (x0 + 400, 199, 31, 0, -1),
                               (x0 + 200, 199, 34, 20, -1)], loop=0))
        elif kind == 2:
            actors.append(actor(9, 14, 0, x0 + 220, 199, frame=8, params=(2, -1, 0, 0)))
        elif kind == 4:
            actors += [actor(5, 11, 8, x0 + 186, 199, box=(-20, -40, 20, 0)), actor(17, 21, 0, x0 + 160, 199, frame=8),
                       actor(9, 14, 60, x0 + 190, 199, frame=8, params=(4, -1, 0, 0))]
        else:
            actors += [actor(5, 11, 8, x0 + 150, 199, box=(-20, -40, 20, 0))] + \
                [actor(17, 21, 0, x0 + 124, 199, frame=8)] * (kind != 8) + \
                [actor(9, 14, 0, x0 + 200, 199, frame=8, params=(kind, first_path + len(paths), 0, 0))]
            paths.append(path([(x0 + 200, 199, 31, 0, -1), (x0 + 230, 199, 34, 10, -1), (x0 + 230, 199, 31, 0, -1),
                               (x0 + 200, 199, 34, 10, -1)], loop=0))
    return cols, actors, paths


def level4():
    """Enemies: an alarm box (78) on the wall above the locker (on screen with the guard, above a level shot), a locker
    (25), a guard standing on a one-node path facing away, a heavy guard beside it patrolling with waits at both ends,
    and at the far end a security camera (84) hung low enough to stay in view, sweeping the floor; by the start a
    throwable (119); under the camera ammo for weapon 5 (73 action 10); in front of the patrol's right node a shadow
    (trigger action 6) where the player standing still hides, and in its box a sleeper (10) the shadow wakes (action 2)
    while the alarm runs; on the patrol's way a hiding place (23); behind the right wall the hall and the rooms of the
    enemy kinds (kind_rooms), through a door (63) by the start."""
    cols, kinds, kind_paths = kind_rooms(13, 2)
    return dict(map=tile_map([r + c for r, c in zip(GUARD_ROOM, cols)]), scene=scene(6, [
        actor(7, 10, 54, 59, 199, frame=8, box=(-20, -40, 20, 0)),
        actor(9, 14, 0, 440, 199, frame=8, params=(0, 0, 0, 0)),
        actor(9, 14, 0, 520, 199, frame=8, params=(6, 1, 0, 0)),
        actor(78, 14, 0, 380, 160, box=(-10, -30, 10, 0)),
        actor(25, 14, 0, 380, 199, box=(-20, -40, 20, 0)),
        actor(84, 14, 0, 820, 70, box=(-10, -10, 10, 10), params=(30, 8)),
        actor(119, 20, 1, 120, 199, frame=8),
        actor(73, 20, 10, 880, 199, frame=8, params=(-1,)),
        actor(5, 11, 6, 610, 199, box=(-40, -40, 40, 0)),
        actor(10, 14, 0, 640, 199, frame=8, params=(-1, 0)),
    ] + flow_actors(920) + [actor(23, 14, 0, 540, 199)] + kinds, paths=[path([(440, 199, 34, 0, -1)], loop=0),
              path([(520, 199, 31, 0, -1), (580, 199, 34, 255, -1), (580, 199, 31, 0, -1), (520, 199, 34, 200, -1)],
                   loop=0)] + kind_paths))


# A hazard trigger (action 5, a fatal touch) on top of the step by the left wall.
FATAL_STEP = actor(5, 11, 5, 30, 159, box=(-10, -20, 10, 0))


def new_game_level():
    """Level 0: the plain room with a fatal step and, by the start, a music actor (101) asking for track 1."""
    return flow_room([FATAL_STEP, actor(101, 11, 0, 60, 199, params=(1, 0))])


def timed_level():
    """Level 6: the plain room with a fatal step and a timer trigger (action 10, params[0] seconds) by the start; past
    the checkpoint a stance-2 zone (trigger action 8) and a heavy guard (sight 110) patrolling 400-430 beyond it; at the
    zone's left end a plane switch (17) that up in stance 2 steps onto."""
    return dict(map=tile_map(PLAIN_ROOM), scene=scene(6, [
        actor(7, 10, 54, 59, 199, frame=8, box=(-20, -40, 20, 0)),
        actor(9, 14, 0, 259, 59, frame=9, params=(0, 0, 0, 0)),
    ] + flow_actors() + [FATAL_STEP, actor(5, 11, 10, 100, 199, box=(-10, -40, 10, 0), params=(10,)),
                         actor(5, 11, 8, 340, 199, box=(-20, -40, 20, 0)),
                         actor(9, 14, 0, 400, 199, frame=8, params=(6, 1, 0, 0)),
                         actor(17, 21, 0, 314, 199, frame=8)],
        paths=[path([(259, 59, 31, 0, -1), (319, 59, 31, 0, -1)], loop=0),
               path([(400, 199, 31, 0, -1), (430, 199, 34, 10, -1), (430, 199, 31, 0, -1), (400, 199, 34, 10, -1)],
                    loop=0)]))


def key(time, action, x=0, y=0, flags=0x10, param=255):
    """One script keyframe: flags 2 hide, 4 end, 8 finish, 0x10 no position, 0x20 event."""
    return struct.pack(">BBBhhB", time, action, param, x, y, flags)


def script(length, tracks):
    """A cutscene of length steps; tracks: (actor index, keyframes). The first track's actor starts it."""
    return struct.pack(">hb", length, len(tracks)) + b"".join(
        struct.pack(">hb", a, len(keys)) + b"".join(keys) for a, keys in tracks)


def level5():
    """The plain room with the scripted parts, met from the left: a dialog band with the speaker's portrait (121) that
    holds play until 5, a key prompt (48) that holds the player until 6, a bubble over the enemy (121), a speaker (120)
    whose three replies close, chain to a second speaker, or chain to a third one that raises the alarm, a tutorial
    name-plate (121), and a cutscene trigger (4) whose script pans the camera over the room and holds the player in the
    letterbox bars; the right soft key skips it. Past it, in the room widened to 90 tiles: a far background (118, params
    2 its frame, 4 its speed in %; frame bit 4 keeps it active; off level 0 it draws slot 69's frame params 2 - 1), the
    scenery props (8, 13, 39, 98 with params 0 = 3: its palette from the bomb flag, 113, 114) and a caption (122: text
    params 0 for params 1 + 1 frames); then a camera zone (6: params lead, width and height in 280 x 240 cells) over the
    hiding places 14, 15, 16, 21 (the last two 15 px wider each side than their sprite's body box: the crouch-walk in
    them keeps to the box, and the key out needs the body boxes to meet), 29 and 30, and 19 on the round of a heavy
    guard (sight 110; frame bit 4: on his round from the start) patrolling 1520-1580; the exit at 1740."""
    none = (-1, -1) * 3
    return dict(map=tile_map(plain_room(90)), scene=scene(6, [
        actor(7, 10, 54, 59, 199, frame=8, box=(-20, -40, 20, 0)),
        actor(9, 14, 0, 259, 59, frame=9, params=(0, 0, 0, 0)),
        actor(48, 12, 8, 150, 199, frame=8, params=(1, 6, -1)),
        actor(121, -1, 0, 259, 59, frame=8, params=(0, 7, 300, 0, 0, 0, 1)),
        actor(120, 12, 0, 250, 199, frame=8, box=(-10, -40, 10, 0), params=(0, 1, 0, 0, 1, -1, 2, 5, 3, 6, 1)),
        actor(120, -1, 0, 620, 20, box=(0, 0, 0, 0), params=(0, 1, 4, 1) + none + (0,)),
        actor(120, -1, 0, 620, 20, box=(0, 0, 0, 0), params=(0, 1, 5, 2) + none + (0,)),
        actor(121, -1, 0, 420, 150, frame=8, params=(6, 57, -1, 0, 0, 0, -1)),
        actor(4, -1, 0, 520, 199, box=(-20, -60, 20, 0), params=(0, 1)),
        actor(121, -1, 0, 200, 150, frame=8, params=(2, 3, -1, 0, 4, 1, -1)),
    ] + flow_actors(1740) + [
        actor(118, -1, 0, 700, 0, frame=4, params=(0, 0, 1, 0, 50)),
        actor(8, 20, 0, 600, 199, frame=8, box=(-10, -20, 10, 0)),
        actor(13, 20, 0, 640, 199, frame=8, box=(-10, -20, 10, 0)),
        actor(39, 20, 0, 680, 199, frame=8, box=(-10, -20, 10, 0)),
        actor(98, 20, 0, 720, 199, frame=8, box=(-10, -20, 10, 0), params=(3,)),
        actor(113, 20, 0, 760, 199, frame=8, box=(-10, -20, 10, 0)),
        actor(114, 20, 0, 800, 199, frame=8, box=(-10, -20, 10, 0)),
        actor(122, -1, 0, 800, 120, frame=8, box=(-60, -20, 60, 0), params=(1, 90)),
        actor(6, -1, 0, 900, 100, params=(40, 3, 1)),
        actor(14, 14, 0, 900, 199),
        actor(15, 14, 0, 980, 199),
        actor(16, 14, 0, 1060, 199, box=(-25, -40, 25, 0)),
        actor(21, 14, 0, 1180, 199, box=(-25, -40, 25, 0)),
        actor(30, 14, 0, 1340, 199),
        actor(19, 14, 0, 1540, 199),
        actor(9, 14, 0, 1520, 199, frame=12, params=(6, 1, 0, 0)),
        actor(29, 14, 0, 1260, 199),
    ], paths=[path([(259, 59, 31, 0, -1), (319, 59, 31, 0, -1)], loop=0),
              path([(1520, 199, 31, 0, -1), (1580, 199, 34, 255, -1), (1580, 199, 31, 0, -1), (1520, 199, 34, 200, -1)],
                   loop=0)], scripts=[
        script(60, [(8, [key(0, 1, 520, 150, 2), key(40, 1, 200, 150, 2), key(59, 0, 520, 150, 2)]),
                    (0, [key(0, 54)])]),
    ]))


def level3():
    """The gadgets level: along the floor the throwable (119), the camera (58), the key (77), a pulse charge, ammo
    and two intel (73), two collectibles (46), then a magic-square terminal and two code-grid terminals (85); between
    the last two a door (63) the camera peeks under, which leads to its partner at the right (params as on level 7).
    Past the room's old right wall the traps (actors 18 on): a cabinet (69, params 0 the pickup it hides, a 73 placed
    hidden, frame bit 2), a jammed shutter (86), a pressure plate (87, params 0 its target) on a trapdoor (89, frame
    bit 4 so it keeps its tiles up to date off screen) whose three tiles plug the floor (x 1120) over a cellar
    (x 1060-1279, floor y 319) with a step (x 1240, y 299) and from it a ladder (x 1250) back up; short of the step
    the cellar is a stance-1 zone (trigger 5, action 7) of shallow water (27) with a guard (x 1075) his
    back to it; then a breakable target (72) that a relay (71, frame bit 4: params [argA, typeA, argB, typeB, delayA,
    targetA, delayB, targetB, eventA, eventB], both conditions 3 = the target acted) answers by showing a hidden pickup
    (event 0) and flipping the trapdoor (event 2); an electrocution box (54) on the floor and, past it on a shelf the
    player walks under, the live zone (56, frame bit 4: it stays live, and so is kept off the player's way) around a
    guard with his back to it; a ramp (53) up to a block two tiles high; the exit beyond."""
    items = [
        actor(119, 20, 1, 100, 199, frame=8),
        actor(58, 20, 2, 140, 199, frame=8),
        actor(77, 20, 0, 180, 199, frame=8, params=(0, 0, -1)),
        actor(73, 20, 8, 220, 199, frame=8, params=(-1,)),
        actor(73, 20, 0, 250, 199, frame=8, params=(-1,)),
        actor(73, 20, 1, 280, 199, frame=8, params=(-1,)),
        actor(73, 20, 1, 310, 199, frame=8, params=(-1,)),
        actor(46, 20, 0, 340, 199, frame=8),
        actor(46, 20, 0, 370, 199, frame=8),
        actor(85, 20, 0, 440, 199, frame=8, params=(1, 2)),
        actor(85, 20, 0, 510, 199, frame=8, params=(2, 0)),
        actor(85, 20, 0, 580, 199, frame=8, params=(2, 0)),
        actor(63, 20, 0, 545, 199, frame=8, params=(1, 14, 0, 0, 0, 0, 97, 98, 0, 0, 1)),
        actor(63, 20, 0, 605, 199, frame=8, params=(1, 13, 0, 0, 0, 0, 97, 98, 0, 0, 1)),
    ]
    traps = [
        actor(73, 20, 0, 860, 199, frame=10, params=(-1,)),
        actor(69, 27, 0, 860, 199, frame=8, params=(18,)),
        actor(86, 27, 0, 960, 199, frame=8),
        actor(89, 22, 0, 1130, 259, frame=12),
        actor(87, 23, 0, 1130, 199, frame=8, params=(21,)),
        actor(5, 11, 7, 1105, 319, box=(-45, -30, 45, 0)),
        actor(27, 25, 0, 1105, 319, frame=8),
        actor(9, 14, 0, 1075, 319, frame=9, params=(0, 1, 0, 0)),
        actor(72, 27, 0, 1380, 199, frame=8),
        actor(73, 20, 0, 1340, 199, frame=10, params=(-1,)),
        actor(71, -1, 0, 1380, 199, frame=4, params=(26, 3, 26, 3, 0, 27, 10, 21, 0, 2)),
        actor(54, 27, 0, 1480, 199, frame=8),
        actor(56, 24, 0, 1620, 119, frame=4),
        actor(9, 14, 0, 1620, 119, frame=8, params=(0, 2, 0, 0)),
        actor(53, 26, 0, 1830, 200, frame=8),
    ]
    rows = [list(r) for r in plain_room(110)]
    rows += [list("#" * 110) for _ in range(6)]        # the floor six tiles deeper, for the cellar
    for r in range(11, 16):
        rows[r][53:62] = "." * 9                        # the cellar (x 1060-1239), its floor y 319
    for r in range(11, 15):
        rows[r][62:64] = ".."                           # and a step up in it (x 1240-1279, y 299)
    for r in range(10, 15):
        rows[r][62] = "H"                               # the ladder up from the step (x 1250), five tiles as on level 2
    # Beside the trapdoor's column (56, rows 10-12) ladder tops: floor under the player's middle and for his walk, but
    # not under his edges, so he falls when the column opens under his middle; by the ladder's top the head passes.
    rows[10][55] = rows[10][57] = rows[10][63] = "H"
    rows[6][78:84] = "######"                           # a shelf over the floor (x 1560-1679), for the live zone
    for r in (8, 9):
        rows[r][94:100] = "######"                      # the block the ramp leads up (x 1880-1999)
    # the enemy comes after them: the player's use (5) scan stops at a standing enemy it cannot grab
    return dict(map=tile_map(["".join(r) for r in rows], {"H": 2}), scene=scene(6, [
        actor(7, 10, 54, 59, 199, frame=8, box=(-20, -40, 20, 0))] + items + [
        actor(9, 14, 0, 259, 59, frame=9, params=(0, 0, 0, 0)),
    ] + flow_actors(2100) + traps, paths=[path([(259, 59, 31, 0, -1), (319, 59, 31, 0, -1)], loop=0),
                                         path([(1075, 319, 34, 0, -1)], loop=0),
                                         path([(1620, 119, 34, 0, -1)], loop=0)]))


def level7():
    """Doors and use: the camera (58) and the key item (77), a door (63) the camera peeks under and the player passes to
    its partner at the right, a bomb (73 action 3) defused by the code grid, a switch (76: params 0 its path, 1 = 0 the
    player is not held) that sends its load along the path, a hook point (77 action 3: params 2 its target) where the key
    item's beam sets the swing (92, params 0 = 1 it dies down) going, a collectible (46), and a crate (68 on slot 21, whose
    frames have its 2 x 2 tile box: params 0 = 1 its footprint is solid, 1 = -1 shown, 2 no target). Door params: 0 use
    key (1 = up), 1 partner, 6/7 the player's enter/leave actions + 1, 10 camera peek."""
    door = (1, 0, 0, 0, 0, 0, 97, 98, 0, 0, 1)  # as on level 3
    return dict(map=tile_map(plain_room(40)), scene=scene(6, [
        actor(7, 10, 54, 59, 199, frame=8, box=(-20, -40, 20, 0)),
        actor(58, 20, 2, 100, 199, frame=8),
        actor(77, 20, 0, 130, 199, frame=8, params=(0, 0, -1)),
        actor(63, 20, 0, 200, 199, frame=8, params=(1, 8) + door[2:]),
        actor(73, 20, 3, 400, 199, frame=8, params=(-1,)),
        actor(68, 21, 0, 650, 199, frame=8, params=(1, -1, 0)),
        actor(77, 20, 3, 500, 199, frame=8, params=(0, 0, 10)),
        actor(46, 20, 0, 530, 199, frame=8),
        actor(63, 20, 0, 580, 199, frame=8, params=(1, 3) + door[2:]),
        actor(9, 14, 0, 259, 59, frame=9, params=(0, 0, 0, 0)),
        actor(92, 20, 0, 540, 150, frame=8, params=(1,)),
        actor(76, 20, 0, 450, 199, frame=8, params=(1, 0)),
    ] + flow_actors(720), paths=[path([(259, 59, 31, 0, -1), (319, 59, 31, 0, -1)], loop=0),
                                 path([(450, 199, 0, 0, -1), (480, 199, 0, 0, -1)])]))


def level8():
    """The last level: the plain room with 26 collectibles (46) along the floor, the most the bonus end screen asks for,
    moved right by 1760 (the start at 1819, the exit at 2300); walking left from the start: a bait (57 action 7, the
    throwable's variant 1) at 1600 and a guard dog (12, on slot 83, whose frames have its moves and the attack box it
    senses with) at 1400 facing the start; then a hand-carried charge (95) at 1000 and two guards (9) at 940 and 860 with
    their backs to it; ammo for weapon 6 (73 action 9) at 720-780; and at the far end the gunship boss (102 on slot 84,
    hovering at y 100: params its three missiles) over a roof (x 280-419) that covers the floor from its missiles, more
    ammo under the roof's left end, its missiles (103: params 0 the boss, 1 the alarm box set off where it strikes) and
    their alarm boxes (78 on slot 86, whose frames have the blast's box) on the left wall."""
    d = 1760
    rows = [list(r) for r in plain_room(121)]
    rows[3] = list("#" + "." * 119 + "#")
    rows[3][12 + d // 20:17 + d // 20] = "#####"       # the enemy's platform, moved with the room
    rows[6][14:21] = "#######"                          # under the boss, a roof (x 280-419, y 120-139) its missiles strike
    boss, missiles, boxes = 35, (36, 37, 38), (39, 40, 41)
    return dict(map=tile_map(["".join(r) for r in rows]), scene=scene(6, [
        actor(7, 10, 54, 59 + d, 199, frame=8, box=(-20, -40, 20, 0)),
        actor(9, 14, 0, 259 + d, 59, frame=9, params=(0, 0, 0, 0)),
        actor(5, 11, 1, 200 + d, 199, box=(-10, -40, 10, 0)), actor(5, 11, 4, 540 + d, 199, box=(-10, -40, 10, 0)),
    ] + [actor(46, 20, 0, 240 + d + 10 * i, 199, frame=8) for i in range(26)] + [
        actor(12, 83, 0, 1400, 199, frame=8),
        actor(57, 20, 7, 1600, 199, frame=8),
        actor(95, 20, 0, 1000, 199, frame=8),
        actor(9, 14, 0, 940, 199, frame=9, params=(0, 1, 0, 0)),
        actor(9, 14, 0, 860, 199, frame=9, params=(0, 2, 0, 0)),
        actor(102, 84, 0, 400, 100, box=(-60, -30, 60, 100), frame=8, params=missiles),
    ] + [actor(103, 20, 0, 400, 100, params=(boss, b)) for b in boxes] +
        [actor(78, 86, 0, 30, 100 + 20 * i, frame=8) for i in range(3)] +
        [actor(73, 20, 9, x, 199, frame=8, params=(-1,)) for x in (720, 750, 780, 290, 300)],
        paths=[path([(259 + d, 59, 31, 0, -1), (319 + d, 59, 31, 0, -1)], loop=0),
               path([(940, 199, 34, 0, -1)], loop=0), path([(860, 199, 34, 0, -1)], loop=0)]))


def level2():
    """Movement, met from the left along the floor (y 199): a fatal trigger (5, action 5) by the left wall behind the
    player's start, a long bare floor to jump along, a one-tile step (x 900), a block three tiles high whose top is a
    ledge to climb and to hang from (x 1040-1100), a ladder (tile 2) at x 1210 up to a high platform, and a pool
    (x 1440-1520, four tiles deep) with its water actor (47, action 3) at the surface. On the high platform the key item
    (77 action 0) and, at its right end, a rope point (77 action 3, params 2 < 0: params 0 its length in tiles, 1 the
    most swing) above a pit two tiles deep (x 1240-1440) that opens into the pool; in the pit, against its left wall, a
    moving platform (99, params 0 its path; on slot 21 for the crate's box) that 5 sends 80 to the right, and at
    the pit's right end an elevator (52, params 0 its path 1, whose first node names the player, ally 0) that takes the
    player up to a one-tile stop at the high platform's height. Under the floor a basement (floor y 420, the room widened
    to 112 tiles below it): a catwalk (raw 7) in the floor at x 720-779 over a landing (y 280) with a deadly strip (raw 9)
    at its left end; a pipe column (raw 5) from the basement floor up past the landing's right end, bent over it; a
    climbable wall (raw 11) up to a shelf with a crate (68 on slot 28) at its end, low enough that the crate's top has
    room for the player under the ceiling, over a pool of float cells (raw 6, three deep, x 1020-1139) whose crate afloat
    is level with the floor of a dip under the shelf, with room there to stand; an overhead pipe
    (raw 4) at head height (x 1240-1339) and one a jump above the head (x 1360-1479); a cutscene trigger (4) whose script
    shakes the camera across (5) and up and down (6), jumps it to its target (7) and ends its track (flag 4) while the
    player, turned left (flag 1), is finished (flag 8) before the end; a rumble (trigger action 2) and a red tint
    (action 11); and a guard (params 0 = 1, who closes in to strike) facing a guard barrier (raw 16) between him and the
    way in."""
    w, h = 112, 24
    grid = [["."] * w for _ in range(h)]
    for r in range(h):
        grid[r][0] = grid[r][w - 1] = "#"
    for r in range(10, h):
        grid[r] = ["#"] * w
    for r in range(10):                                 # the room's right wall, and solid beyond it
        grid[r][81:] = "#" * (w - 81)
    grid[9][45] = "#"                                   # the step
    for r in range(7, 10):                              # the ledge block
        for c in range(52, 55):
            grid[r][c] = "#"
    for r in range(5, 10):                              # the ladder, its top a floor
        grid[r][60] = "H"
    grid[5][61] = "H"                                   # no wall by the ladder, so the head passes
    for c in range(62, 67):                             # the high platform
        grid[5][c] = "#"
    for r in range(10, 14):                             # the pool
        for c in range(72, 76):
            grid[r][c] = "."
    for r in range(10, 12):                             # a pit below the rope and the platform, open to the pool
        for c in range(62, 72):
            grid[r][c] = "."
    grid[5][70] = "#"                                   # the elevator's stop, a tile at the high platform's height
    for c in range(30, w - 1):                          # the basement (floor y 420), under the pit and the pool lower
        for r in range(11 if c < 61 or c > 76 else 14 if c < 72 else 15, 21):
            grid[r][c] = "."
    for r in range(14, 21):                             # a landing (y 280) under a catwalk in the floor
        grid[r][30:42] = "#" * 12
    grid[10][36:39] = "==="
    for r in range(14, 21):                             # a pipe column from the basement floor, bent over the landing's end
        grid[r][42] = "|"
    grid[14][41] = "|"
    for r in range(16, 21):                             # a climbable wall (x 920) up to a shelf with the crate on it,
        grid[r][46] = "W"                               # low enough that the crate's top has room for the player
    grid[16][47:51] = "####"
    for r in range(20, 23):                             # a pool of float cells past the shelf's end, three deep
        grid[r][51:57] = "~" * 6
    grid[21][47:51] = "...."                            # under the shelf a dip, its floor level with the crate afloat
    grid[18][62:67] = "-" * 5                           # an overhead pipe at head height
    grid[16][68:74] = "-" * 6                           # and one a jump above the head
    grid[13][31:33] = "xx"                              # a deadly strip at the landing's left end
    grid[20][88] = "b"                                  # a guard barrier
    return dict(map=tile_map(["".join(r) for r in grid], {"H": 2, "-": 4, "|": 5, "~": 6, "=": 7, "x": 9, "W": 11, "b": 16}),
                scene=scene(6, [
        actor(7, 10, 54, 59, 199, frame=8, box=(-20, -40, 20, 0)),
        actor(47, 20, 3, 1480, 200, frame=8, box=(-40, 0, 40, 80)),
        actor(5, 11, 5, 25, 199, box=(-10, -40, 10, 0)),
        actor(77, 20, 0, 1270, 99, params=(0, 0, -1)),
        actor(77, 20, 3, 1330, 99, params=(6, 2, -1)),
        actor(99, 21, 0, 1260, 250, params=(0,)),
        actor(52, 20, 0, 1410, 239, params=(1,)),
    ] + flow_actors(1600) + [
        actor(68, 28, 0, 1000, 319, frame=8, params=(1, -1, 0)),
        actor(9, 14, 0, 1945, 419, frame=9, params=(1, 2, 0, 0)),
        actor(4, -1, 0, 1580, 419, box=(-20, -60, 20, 0), params=(0, 1)),
        actor(5, 11, 2, 1660, 419, box=(-20, -40, 20, 0)),
        actor(5, 11, 11, 1700, 419, box=(-40, -40, 40, 0)),
    ], paths=[path([(1260, 250, 0, 40, -1), (1340, 250, 0, 40, -1)], loop=0),
              path([(1410, 239, 0, 0, 0), (1410, 99, 0, 0, -1)]), path([(1945, 419, 34, 0, -1)], loop=0)], scripts=[
        script(60, [(11, [key(0, 1, 1580, 350, 2), key(10, 5, 1700, 350, 2), key(25, 6, 1700, 350, 2),
                          key(40, 7, flags=0x12), key(50, 0, flags=0x16)]),
                    (0, [key(0, 54, flags=0x11), key(50, 54, flags=0x18)])]),
    ]))


def level1():
    """Combat: ammo for weapons 6 and 5 (73 actions 9 and 10; the loadout gives weapon 1) by the start, a hiding place
    (23; a locker, 25, changes the clothes), a guard standing with its back to the player and the enemy patrolling the
    platform above; then, backs to the player and out of the view of the second room, where that enemy would come to
    revive them (Enemy.findNearestAlly), a guard who talks (params[2] 1: a quick-time fight, Fighter.checkInteractions),
    a guard and a second one who talks; past him a block three tiles high with a shelf out from its top, and under the
    shelf, in a dip a tile deep out of the view of its top, a guard facing the block, whom the player hanging from the
    shelf's end takes down; then a second such block and shelf, and past its shelf's end, in a dip a tile deep (so the
    walk up to the block is not the ready walk, 292, that meets no wall), a guard, his back to it, whom the player falls
    on; then a third block with a guard at its edge, his back to the player, whom the player holds and 5 sets down over
    the edge (Fighter: the tile ahead free), and on a step beside it, two tiles lower, a guard whom his fall downs (Enemy
    state 70, animation 43: a falling enemy downs one more than 20 px below); past them one who talks; then the exit."""
    rows = [list(r) for r in plain_room(90)]
    for c in (47, 58):
        for r in range(7, 10):
            rows[r][c:c + 3] = "###"                    # the blocks (x 940-999, 1160-1219)
        rows[7][c + 3:c + 6] = "###"                    # their shelves, one tile thick (x 1000-1059, 1220-1279)
    rows[10][50:53] = "..."                             # the dip under the first shelf (x 1000-1059)
    rows[10][64:67] = "..."                             # the dip past the second shelf's end (x 1280-1339)
    for r in range(7, 10):
        rows[r][73:78] = "#####"                        # the third block (x 1460-1559)
    rows[9][78:81] = "###"                              # a step beside it, two tiles lower (x 1560-1619)
    return dict(map=tile_map(["".join(r) for r in rows]), scene=scene(6, [
        actor(7, 10, 54, 59, 199, frame=8, box=(-20, -40, 20, 0)),
        actor(23, 14, 0, 110, 199, box=(-20, -40, 20, 0)),
        actor(9, 14, 0, 170, 199, frame=8, params=(0, 0, 0, 0)),
        actor(73, 20, 9, 75, 199, frame=8, params=(-1,)),
        actor(73, 20, 10, 90, 199, frame=8, params=(-1,)),
        actor(9, 14, 0, 620, 199, frame=8, params=(0, 1, 1, 0)),
        actor(9, 14, 0, 259, 59, frame=9, params=(0, 2, 0, 0)),
        actor(9, 14, 0, 780, 199, frame=8, params=(0, 3, 0, 0)),
        actor(9, 14, 0, 860, 199, frame=8, params=(0, 4, 1, 0)),
        actor(9, 14, 0, 1295, 219, frame=8, params=(0, 5, 0, 0)),
    ] + flow_actors(1740) + [actor(9, 14, 0, 1052, 219, frame=9, params=(0, 6, 0, 0)),
                             actor(9, 14, 0, 1680, 199, frame=8, params=(0, 7, 1, 0)),
                             actor(9, 14, 0, 1555, 139, frame=8, params=(0, 8, 0, 0)),
                             actor(9, 14, 0, 1575, 179, frame=8, params=(0, 9, 0, 0))],
        paths=[path([(170, 199, 34, 0, -1)], loop=0), path([(620, 199, 34, 0, -1)], loop=0),
              path([(259, 59, 31, 0, -1), (319, 59, 31, 0, -1)], loop=0), path([(780, 199, 34, 0, -1)], loop=0),
              path([(860, 199, 34, 0, -1)], loop=0), path([(1295, 219, 34, 0, -1)], loop=0),
              path([(1052, 219, 34, 0, -1)], loop=0), path([(1680, 199, 34, 0, -1)], loop=0),
              path([(1555, 139, 34, 0, -1)], loop=0), path([(1575, 179, 34, 0, -1)], loop=0)]))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


if __name__ == "__main__":
    levels = [level(n) for n in range(LEVELS)]
    write("Config", config())
    for kind in ("map", "scene"):
        name = kind.capitalize()
        write(name, index([len(lv[kind]) for lv in levels]))
        write(name + "_0", b"".join(lv[kind] for lv in levels))
