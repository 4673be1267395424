#!/usr/bin/env python3
"""Patches the placeholder sprite data (/Spriteb + /Spriteb_0 in src/main/resources) where code needs more of it.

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
    (11, 13): (2, (0, 20)),  # the crate (footprint kind 1) moved a tile right, away from a player facing right
    (11, 14): (2, (0, -20)),  # and left
    (13, 1): (10, ()),  # the pressure plate (slot 23) rises for 10 frames before its release turns the trapdoor back
}
# Entry 2 is slot 12, the HUD: a quick-time fight flashes the key just won (39 for 5, 34 + 2k for key k) or lost (44)
# on frames 1 to 5 (Fighter, comboPhase 1 and 2).
FRAMES.update({(2, anim): (6, ()) for anim in (34, 36, 38, 39, 40, 42, 44)})
# Entry 4 is slot 14, the guards: a swing (Enemy state 90, animations 3 to 5) sounds on frame 0, hits on every tick of
# frame 1 and goes on to the pause after it (100) on its last frame, so it takes three frames, the second one tick long.
FRAMES.update({(4, anim): (3, (), (3, 1, 3)) for anim in (3, 4, 5)})

# Entry 0's weapon animations (Fighter.weaponSprite) -> the base animation they are drawn for (aim 0/74, shot 43/75;
# 275 aims holding the human shield): one shorter than its base takes the base's frames, with their boxes, where the
# shot starts.
WEAPON_ANIMS = {252: 0, 254: 43, 258: 74, 259: 75, 262: 0, 264: 43, 266: 74, 267: 75, 275: 0}

# Spriteb entry: the body and attack box every frame gets. Entry 11 is slot 21, the crate (actor 68): its footprint is
# 2 x 2 tiles, and Actor.checkEdgeDrop probes the tile under the attack box's bottom. Entries 12-17 (slots 22-27) are
# level 3's traps.
BOXES = {
    11: (-20, -40, 20, 0),
    12: (-10, -65, 10, -59),  # slot 22, the trapdoor (89): just over its top tile, where its turn hurts the player
    13: (-1, -5, -1, 0),  # slot 23, the pressure plate (87): a point over the trapdoor's column
    14: (-30, -50, 30, 0),  # slot 24, the electrocution zone (56)
    15: (-45, -20, 45, 0),  # slot 25, the shallow water's surface (27)
    16: (-50, -60, 50, 0),  # slot 26, the ramp (53): it rises 40 px over its right half, Fighter.snapToGround
    17: (-10, -50, 10, 0),  # slot 27, the player's size: the shutter (86), the cabinet (69), the target (72), the box (54)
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
    """Every frame's boxes (body, attack) set to box."""
    start, end = frames_span(sprite)
    out, p = sprite[:start + 2], start + 2
    for _ in range(struct.unpack(">h", sprite[start:start + 2])[0]):
        n = struct.unpack(">h", sprite[p:p + 2])[0]
        out += sprite[p:p + 2 + 6 * n] + struct.pack(">h8h", 2, *(box * 2))
        p += 2 + 6 * n
        p += 2 + 8 * struct.unpack(">h", sprite[p:p + 2])[0]
    return out + sprite[end:]


def anim_span(b, anim):
    """Start and end of one animation's record in a sprite (Sprite.load's layout)."""
    def s(p):
        return struct.unpack(">h", b[p:p + 2])[0]
    p = frames_span(b)[1] + 2
    for _ in range(anim):
        p += 2 + 8 * s(p)
    return p, p + 2 + 8 * s(p)


def patch(sprite, anim, count, moves, ticks=()):
    """The animation's frames repeated, or cut, to count frames, moving as moves says, lasting as ticks says."""
    start, end = anim_span(sprite, anim)
    old = [sprite[p:p + 8] for p in range(start + 2, end, 8)]
    return sprite[:start] + struct.pack(">h", count) + b"".join(
        old[i % len(old)][:2] + (struct.pack(">h", ticks[i]) if i < len(ticks) else old[i % len(old)][2:4]) +
        struct.pack(">h", moves[i] if i < len(moves) else 0) + old[i % len(old)][6:] for i in range(count)) + sprite[end:]


if __name__ == "__main__":
    idx = open(os.path.join(OUT, "Spriteb"), "rb").read()
    n = struct.unpack(">h", idx[:2])[0]
    ends = [0] + list(struct.unpack(">%di" % n, idx[2:2 + 4 * n]))
    data = open(os.path.join(OUT, "Spriteb_0"), "rb").read()
    sprites = [data[ends[i]:ends[i + 1]] for i in range(n)]
    for anim, base in WEAPON_ANIMS.items():
        a, b = anim_span(sprites[0], anim), anim_span(sprites[0], base)
        if a[1] - a[0] < b[1] - b[0]:
            sprites[0] = sprites[0][:a[0]] + sprites[0][b[0]:b[1]] + sprites[0][a[1]:]
    for (entry, anim), frames in FRAMES.items():
        sprites[entry] = patch(sprites[entry], anim, *frames)
    for entry, box in BOXES.items():
        sprites[entry] = set_boxes(sprites[entry], box)
    ends, end = [], 0
    for s in sprites:
        end += len(s)
        ends.append(end)
    with open(os.path.join(OUT, "Spriteb"), "wb") as f:
        f.write(struct.pack(">h", n) + struct.pack(">%di" % n, *ends) + idx[2 + 4 * n:])
    with open(os.path.join(OUT, "Spriteb_0"), "wb") as f:
        f.write(b"".join(sprites))
