#!/usr/bin/env python3
"""Patches the placeholder sprite data (/Spriteb + /Spriteb_0, /Spritea + /Spritea_0 in src/main/resources) where code needs more of it.

Run from anywhere: python3 tools/sprites.py (again after any change here; it sets, so a second run changes nothing).
Format: Game.readResourceIndex (index: s16 count, count x s32 end offset, group bytes), Sprite.load (one sprite).
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# (Spriteb entry, animation): its frame count and its frames' moves in x (Sprite.getMoveX, made on a frame's first
# tick; an actor's first frame starts past that tick, a fighter's does not). Entry 0 is sprite slot 10, the player; entry 11 is slot 21, the crate.
FRAMES = {
    (0, 287): (8, ()),  # the pulse (Fighter updateAi cases 287/288) goes off on frame 6
    (0, 288): (8, ()),
    (0, 193): (14, ()),  # the hook's beam (Fighter case 193) starts its target on frame 11
    (0, 30): (2, (20,)),  # push: the player steps a tile (20) forward with the crate
    (0, 27): (2, (-20,)),  # pull: a tile back
    (0, 172): (5, ()),  # stepping onto a plane switch in stance 2 (Fighter case 172) changes plane on frame 3
    (0, 202): (4, ()),  # into the hiding place 14 (Fighter.updateAttack 202): hidden (mode 1) on frame 3
    (11, 13): (2, (0, 20)),  # the crate (footprint kind 1) moved a tile right, away from a player facing right
    (11, 14): (2, (0, -20)),  # and left
    (18, 13): (2, (0, 20)),  # so does level 2's crate, on slot 28 (entry 18)
    (18, 14): (2, (0, -20)),
    (0, 22): (2, (), (), (-30,)),  # over the top of a climbable wall (Fighter case 24): up onto it, then 41 px on
    (0, 84): (2, (), (), (20,)),  # from hanging under a catwalk up onto it (Fighter case 83 lifts him 70 px): down onto it
    (13, 1): (10, ()),  # the pressure plate (slot 23) rises for 10 frames before its release turns the trapdoor back
}
# Entry 2 is slot 12, the HUD: a quick-time fight flashes the key just won (39 for 5, 34 + 2k for key k) or lost (44)
# on frames 1 to 5 (Fighter, comboPhase 1 and 2).
FRAMES.update({(2, anim): (6, ()) for anim in (34, 36, 38, 39, 40, 42, 44)})
# Entry 4 is slot 14, the guards: a swing (Enemy state 90, animations 3 to 5) sounds on frame 0, hits on every tick of
# frame 1 and goes on to the pause after it (100) on its last frame, so it takes three frames, the second one tick long.
FRAMES.update({(4, anim): (3, (), (3, 1, 3)) for anim in (3, 4, 5)})

# Entry 5 is slot 15: a landed throwable 57 draws its dust from its animation 6 on frames 0 and 1 (Actor.paint).
FRAMES[(5, 6)] = (2, ())
# Entry 73 is slot 83, the guard dog (actor 12): its chase (10) and its walk to a bait (9) move it, its meal (7) lasts
# 80 ticks.
FRAMES.update({(73, 10): (2, (8, 8), (1, 1)), (73, 9): (2, (4, 4), (1, 1)), (73, 7): (8, (), (10,) * 8)})
# Entry 76 is slot 86, the boss's alarm boxes (78): a blast hurts what is in its box on every tick of its animation 0,
# so one tick long it takes 25 (the missile's) once.
FRAMES[(76, 0)] = (1, (), (1,))
# /Spritea entry 6 is slot 6: the boss's crosshair (14) on frames 0 to 23, a missile's mark (15) on 0 and 1, its
# trail (1) on 0 to 3.
FRAMES_A = {(6, 14): (24, ()), (6, 15): (2, ()), (6, 1): (4, ())}

# Entry 0's weapon animations (Fighter.weaponSprite) -> the base animation they are drawn for (aim 0/74, shot 43/75;
# 275 aims holding the human shield): one shorter than its base takes the base's frames, with their boxes, where the
# shot starts.
WEAPON_ANIMS = {252: 0, 254: 43, 258: 74, 259: 75, 262: 0, 264: 43, 266: 74, 267: 75, 275: 0}

# (Spriteb entry, animations): a frame of their own with this body box. Entry 0's hanging from an overhead pipe
# (Fighter states 12 and 13) reads the pipe at the box's top, at the hands, where the hang puts the player's origin; on
# a pipe column (Fighter state 18) it looks for the bend at its sides, in the columns beside the pipe's.
HANG = {(0, (12, 13)): (-10, 0, 10, 30), (0, (18,)): (-15, -50, 15, 0)}

# Spriteb entry: the body and attack box every frame gets. Entry 11 is slot 21, the crate (actor 68): its footprint is
# 2 x 2 tiles, and Actor.checkEdgeDrop probes the tile under the attack box's bottom (level 2's platform, 99, takes the
# same box: Fighter stands the player at its left edge + 20). Entries 12-17 (slots 22-27) are level 3's traps. Entry 18,
# slot 28, is level 2's crate, which falls off a shelf's right end: its box is the footprint Actor.setTileFlags marks
# (posX - 19 to posX + 20, snapToGrid putting the origin on a tile's last pixel), whose left edge then clears the shelf.
BOXES = {
    11: (-20, -40, 20, 0),
    12: (-10, -65, 10, -59),  # slot 22, the trapdoor (89): just over its top tile, where its turn hurts the player
    13: (-1, -5, -1, 0),  # slot 23, the pressure plate (87): a point over the trapdoor's column
    14: (-30, -50, 30, 0),  # slot 24, the electrocution zone (56)
    15: (-45, -20, 45, 0),  # slot 25, the shallow water's surface (27)
    16: (-50, -60, 50, 0),  # slot 26, the ramp (53): it rises 40 px over its right half, Fighter.snapToGround
    17: (-10, -50, 10, 0),  # slot 27, the player's size: the shutter (86), the cabinet (69), the target (72), the box (54)
    18: (-19, -39, 20, 0),
    73: ((-15, -20, 15, 0), (-15, -40, 60, 0)),  # the dog: its body, and ahead of it the box that senses the player
    74: (-60, -30, 60, 100),  # the boss: hovering at y 100, a level shot from the floor meets it
    76: (-25, -40, 25, 0),  # an alarm box's blast (78), on the floor where a missile strikes
}

# (Spriteb entry, frame): where its modules are drawn. Entry 59 is slot 69, the far layer off level 0 (Game.paintLevel
# draws frame farLayerFrame - 1 at the view's top, clipped to the view): frame 0 is moved from above the top into it.
OFFSETS = {
    (59, 0): (0, 40),
}


def frames_span(b):
    """Start of the frame count and end of the frame records in a sprite."""
    def s(p):
        return struct.unpack(">h", b[p:p + 2])[0]
    p = 4 + 4 * s(0) * s(2)
    p += 2 + 6 * s(p)
    start, frames, p = p, s(p), p + 2
    for _ in range(frames):
        p += 2 + 6 * s(p)
        p += 2 + 8 * s(p)
    return start, p


def set_boxes(sprite, box):
    """Every frame's boxes (body, attack) set to box, or to the pair of boxes."""
    start, end = frames_span(sprite)
    out, p = sprite[:start + 2], start + 2
    for _ in range(struct.unpack(">h", sprite[start:start + 2])[0]):
        n = struct.unpack(">h", sprite[p:p + 2])[0]
        out += sprite[p:p + 2 + 6 * n] + struct.pack(">h8h", 2, *(box * 2 if len(box) == 4 else box[0] + box[1]))
        p += 2 + 6 * n
        p += 2 + 8 * struct.unpack(">h", sprite[p:p + 2])[0]
    return out + sprite[end:]


def set_offset(sprite, frame, x, y):
    """The frame's modules all drawn at (x, y)."""
    p = frames_span(sprite)[0] + 2
    for _ in range(frame):
        p += 2 + 6 * struct.unpack(">h", sprite[p:p + 2])[0]
        p += 2 + 8 * struct.unpack(">h", sprite[p:p + 2])[0]
    n = struct.unpack(">h", sprite[p:p + 2])[0]
    mods = [struct.unpack(">h", sprite[q:q + 2])[0] for q in range(p + 2, p + 2 + 6 * n, 6)]
    return sprite[:p + 2] + b"".join(struct.pack(">3h", m, x, y) for m in mods) + sprite[p + 2 + 6 * n:]


def anim_span(b, anim):
    """Start and end of one animation's record in a sprite (Sprite.load's layout)."""
    def s(p):
        return struct.unpack(">h", b[p:p + 2])[0]
    p = frames_span(b)[1] + 2
    for _ in range(anim):
        p += 2 + 8 * s(p)
    return p, p + 2 + 8 * s(p)


def patch(sprite, anim, count, moves, ticks=(), ymoves=()):
    """The animation's frames repeated, or cut, to count frames, moving as moves (and ymoves) says, lasting as ticks
    says."""
    start, end = anim_span(sprite, anim)
    old = [sprite[p:p + 8] for p in range(start + 2, end, 8)]
    return sprite[:start] + struct.pack(">h", count) + b"".join(
        old[i % len(old)][:2] + (struct.pack(">h", ticks[i]) if i < len(ticks) else old[i % len(old)][2:4]) +
        struct.pack(">h", moves[i] if i < len(moves) else 0) +
        (struct.pack(">h", ymoves[i]) if i < len(ymoves) else old[i % len(old)][6:]) for i in range(count)) + sprite[end:]


def add_frame(sprite, anims, box):
    """A copy of frame 0 with box as its body box added after the frames, and the animations' frames set to it (once:
    an animation whose first frame has that box already is left)."""
    start, end = frames_span(sprite)
    count = struct.unpack(">h", sprite[start:start + 2])[0]
    p = start + 2 + 2 + 6 * struct.unpack(">h", sprite[start + 2:start + 4])[0]
    old = struct.unpack(">12h", sprite[p + 2:p + 26])
    q, frame = start + 2, struct.unpack(">h", sprite[anim_span(sprite, anims[0])[0] + 2:][:2])[0]
    for _ in range(frame):
        q += 2 + 6 * struct.unpack(">h", sprite[q:q + 2])[0]
        q += 2 + 8 * struct.unpack(">h", sprite[q:q + 2])[0]
    q += 2 + 6 * struct.unpack(">h", sprite[q:q + 2])[0]
    if struct.unpack(">4h", sprite[q + 2:q + 10]) == box:
        return sprite
    frame = sprite[start + 2:p] + struct.pack(">h12h", 3, *(box + old[4:8] + box))
    sprite = sprite[:start] + struct.pack(">h", count + 1) + sprite[start + 2:end] + frame + sprite[end:]
    for anim in anims:
        a, b = anim_span(sprite, anim)
        sprite = sprite[:a + 2] + b"".join(struct.pack(">h", count) + sprite[q + 2:q + 8] for q in range(a + 2, b, 8)) + \
            sprite[b:]
    return sprite


def read(pack):
    idx = open(os.path.join(OUT, pack), "rb").read()
    n = struct.unpack(">h", idx[:2])[0]
    ends = [0] + list(struct.unpack(">%di" % n, idx[2:2 + 4 * n]))
    data = open(os.path.join(OUT, pack + "_0"), "rb").read()
    return idx, [data[ends[i]:ends[i + 1]] for i in range(n)]


def write(pack, idx, sprites):
    ends, end = [], 0
    for s in sprites:
        end += len(s)
        ends.append(end)
    n = len(sprites)
    with open(os.path.join(OUT, pack), "wb") as f:
        f.write(struct.pack(">h", n) + struct.pack(">%di" % n, *ends) + idx[2 + 4 * n:])
    with open(os.path.join(OUT, pack + "_0"), "wb") as f:
        f.write(b"".join(sprites))


if __name__ == "__main__":
    idx, sprites = read("Spriteb")
    for anim, base in WEAPON_ANIMS.items():
        a, b = anim_span(sprites[0], anim), anim_span(sprites[0], base)
        if a[1] - a[0] < b[1] - b[0]:
            sprites[0] = sprites[0][:a[0]] + sprites[0][b[0]:b[1]] + sprites[0][a[1]:]
    for (entry, anim), frames in FRAMES.items():
        sprites[entry] = patch(sprites[entry], anim, *frames)
    for (entry, anims), box in HANG.items():
        sprites[entry] = add_frame(sprites[entry], anims, box)
    for entry, box in BOXES.items():
        sprites[entry] = set_boxes(sprites[entry], box)
    for (entry, frame), (x, y) in OFFSETS.items():
        sprites[entry] = set_offset(sprites[entry], frame, x, y)
    write("Spriteb", idx, sprites)
    idx, sprites = read("Spritea")
    for (entry, anim), frames in FRAMES_A.items():
        sprites[entry] = patch(sprites[entry], anim, *frames)
    write("Spritea", idx, sprites)
