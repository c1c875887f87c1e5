# Makes src/main/resources/lang.dat, the English text table read by OObject.init:
# s32 count, then count strings as Java readUTF (u16 byte length + modified UTF-8).
import os
import struct

STRINGS = [
    "Template",  # 0 TEMPLATE
    "Drop Zone",  # 1 LVL_NAME_SKIRM_1
    "Open ground by the landing site.",  # 2 LVL_DESCR_SKIRM_1
    "Scrapyard",  # 3 LVL_NAME_SKIRM_2
    "Wrecked machines and high ledges.",  # 4 LVL_DESCR_SKIRM_2
    "Bunker",  # 5 LVL_NAME_SKIRM_3
    "Tight halls inside the base.",  # 6 LVL_DESCR_SKIRM_3
    "Reactor",  # 7 LVL_NAME_SKIRM_4
    "Deep in the alien core.",  # 8 LVL_DESCR_SKIRM_4
    "Landing",  # 9 LVL_NAME_1
    "Hatchery",  # 10 LVL_NAME_2
    "The Throne",  # 11 LVL_NAME_3
    "Iron Legs",  # 12 LVL_NAME_4
    "Rollers",  # 13 LVL_NAME_5
    "Gun Line",  # 14 LVL_NAME_6
    "The Base",  # 15 LVL_NAME_7
    "Corridors",  # 16 LVL_NAME_8
    "Rival",  # 17 LVL_NAME_9
    "Narrow Pass",  # 18 LVL_NAME_10
    "The Core",  # 19 LVL_NAME_11
    "Maite",  # 20 LVL_NAME_12
    "First steps on the colony. Clear the way.",  # 21 LVL_DESCR_1
    "Flying aliens guard their eggs.",  # 22 LVL_DESCR_2
    "Something big sits on the throne.",  # 23 LVL_DESCR_3
    "Ride a walker through the robots.",  # 24 LVL_DESCR_4
    "Dodge the rollers, call the air strike.",  # 25 LVL_DESCR_5
    "Break through a line of fixed guns.",  # 26 LVL_DESCR_6
    "Enter the base and find your team-mate.",  # 27 LVL_DESCR_7
    "Fight through the dark corridors.",  # 28 LVL_DESCR_8
    "A rival soldier wants to duel you.",  # 29 LVL_DESCR_9
    "Catch the supply helicopter.",  # 30 LVL_DESCR_10
    "Reach the heart of the alien base.",  # 31 LVL_DESCR_11
    "Face Maite and her two hands.",  # 32 LVL_DESCR_12
    "$1%U, you made it down. The rest of the squad is scattered.$0Where do I start?$1Head east. Shoot anything that moves.",  # 33 STORY_1
    "$1Crates ahead. Shoot them open, they may hold supplies.$0Got it. Moving on.",  # 34 STORY_2
    "$1This is their hatchery. Smash the eggs, %U.$0And the flying ones?$1Keep your head down and shoot up.",  # 35 STORY_3
    "$1Feeling slow? Press %B for bullet time.$1Time slows down for a moment, but you can still aim fast.",  # 36 BULLET_INFO
    "$1Watch your health bar, %U.$1Pick up med kits to heal your wounds.",  # 37 HEALTH_MESSAGE_SHOW
    "$0What is that smell?$1The hatchery queen. She sits on her throne.$1Take her down, %U!",  # 38 STORY_4
    "$1Good work. The robots own this zone.$0Then I need something bigger.$1There is a walker ahead. Use it.",  # 39 STORY_5
    "$1Stand by the walker and press 8 (down) to climb in.$1Press 8 again to jump out.",  # 40 STORY_MECH
    "$1Rollers ahead, and satellites above.$1Get to the beacon and call the air strike.",  # 41 STORY_6
    "$1A line of guns blocks the road, %U.$0They can't turn fast. I'll go in close.",  # 42 STORY_LEVEL4
    "$2Hold your fire! It's me!$0You're alive! Stay behind me.$2Heavy units inside. Let's move.",  # 43 FIND_FRIEND
    "$1You are inside their base now.$1Find the way to the core.",  # 44 STORY_7
    "$2These halls all look the same.$0Keep close and watch the corners.",  # 45 FIND_FRIEND2_1
    "$2Where is the commander?$0Still on the radio. He won't leave us.",  # 46 FIND_FRIEND2_2
    "$2I hear something big ahead.$0Then we are close. Get ready.",  # 47 FIND_FRIEND2_3
    "$1Careful, %U. A rival soldier serves the aliens.$0Then it's him or me.",  # 48 STORY_8
    "$1A supply helicopter is in the pass.$1Grab what it drops and keep going.",  # 49 STORY_NARROW
    "$1This is the core. Maite is near.$0I can feel it shaking.",  # 50 STORY_9
    "$2Whatever happens, we end it here.$1Good luck, %U.",  # 51 STORY_GOODLUCK
    "$1There she is: Maite, queen of the swarm.$0Watch her two hands!$1Hit her hard, %U. End this!",  # 52 STORY_11
    "en",  # 53 LANGUAGE_CODE
    "CPU",  # 54 TXT_CPU
    "New game",  # 55 TXT_NEWGAME
    "Help",  # 56 TXT_HELP
    "Settings",  # 57 TXT_SETTINGS
    "Profile",  # 58 TXT_PROFILE
    "Highscore",  # 59 TXT_HIGHSCORE
    "Online",  # 60 TXT_ONLINE
    "About",  # 61 TXT_ABOUT
    "Exit",  # 62 TXT_EXIT
    "Story mode",  # 63 TXT_STORY_MODE
    "Skirmish",  # 64 TXT_SKIRMISH
    "Choose mode",  # 65 TXT_CHOOSE_MODE
    "Deathmatch",  # 66 TXT_S_DM
    "Capture the flag",  # 67 TXT_S_CTF
    "Domination",  # 68 TXT_S_DOM
    "The first team to reach the frag limit wins.",  # 69 TXT_S_INFO_DM
    "Take the enemy flag and bring it to your base.",  # 70 TXT_S_INFO_CTF
    "Hold the control points to count your points down. First to zero wins.",  # 71 TXT_S_INFO_DOM
    "Start",  # 72 TXT_START
    "Skirmish",  # 73 TXT_S_SETTINGS
    "Map",  # 74 TXT_S_MAP
    "Teams",  # 75 TXT_S_TEAMS
    "Frag limit",  # 76 TXT_S_FRAG
    "5 frags",  # 77 TXT_S_MODE_F_5
    "15 frags",  # 78 TXT_S_MODE_F_15
    "30 frags",  # 79 TXT_S_MODE_F_30
    "Timer",  # 80 TXT_S_TIMER
    "1 minute",  # 81 TXT_S_MODE_T_1
    "3 minutes",  # 82 TXT_S_MODE_T_3
    "7 minutes",  # 83 TXT_S_MODE_T_7
    "Flag limit",  # 84 TXT_S_FLAG
    "5 flags",  # 85 TXT_S_MODE_FL_5
    "15 flags",  # 86 TXT_S_MODE_FL_15
    "30 flags",  # 87 TXT_S_MODE_FL_30
    "Points",  # 88 TXT_S_POINTS
    "1500",  # 89 TXT_S_MODE_P_5
    "4500",  # 90 TXT_S_MODE_P_15
    "9000",  # 91 TXT_S_MODE_P_30
    "Team A (blue)",  # 92 TXT_S_TEAM_A
    "Team B (red)",  # 93 TXT_S_TEAM_B
    "Player",  # 94 TXT_S_PLAYER
    "Bot",  # 95 TXT_S_BOT
    "None",  # 96 TXT_S_NONE
    "Empty",  # 97 TXT_S_EMPTY
    "Players",  # 98 TXT_S_PSETUP
    "Name",  # 99 TXT_P_NAME
    "Character",  # 100 TXT_P_CHAR
    "Balanced: good at everything.",  # 101 TXT_P_INFO_1
    "Fast: quick, but less armor.",  # 102 TXT_P_INFO_2
    "Tough: slow, but hard to kill.",  # 103 TXT_P_INFO_3
    "Sound: on",  # 104 TXT_SOUND_ON
    "Sound: off",  # 105 TXT_SOUND_OFF
    "Resume",  # 106 TXT_RESUME
    "Main menu",  # 107 TXT_EXITM
    "Are you sure?",  # 108 TXT_SURE
    "Accuracy: %U%",  # 109 TXT_ACCURACY
    "Time: %U",  # 110 TXT_TIME
    "Score: %U",  # 111 TXT_SCORE
    "Total: %U",  # 112 TXT_SCORE_TOTAL
    "Level complete",  # 113 TXT_COMPLETE
    "Blue team wins!",  # 114 TXT_BLUE_WIN
    "Red team wins!",  # 115 TXT_RED_WIN
    "Blue team",  # 116 TXT_CAP_BLUE
    "Red team",  # 117 TXT_CAP_RED
    "captured the flag!",  # 118 TXT_CAP
    "Blue: %U",  # 119 TXT_BLUE_H
    "Red: %U",  # 120 TXT_RED_H
    "flags",  # 121 TXT_H_FLAG
    "frags",  # 122 TXT_H_FRAG
    "Match over",  # 123 TXT_SKIRM_E
    "Accept",  # 124 TXT_ACCEPT
    "Back",  # 125 TXT_BACK
    "Yes",  # 126 TXT_YES
    "No",  # 127 TXT_NO
    "Continue",  # 128 TXT_CONTINUE
    "OK",  # 129 TXT_OKBIG
    "Loading...",  # 130 TXT_LOADING
    "Attention",  # 131 TXT_CA_T
    "This game may use the network. Costs may apply.",  # 132 TXT_CA
    "Main menu",  # 133 TXT_MAIN_MENU
    "Fire: %F\nMove: %M\nJump: %J\nJump left: %Q\nJump right: %W\nBullet time: %B\nWalker in/out: %D\nMenu: %L",  # 134 HELP_TEXT
    "Colony Strike\nVersion 1.0\nA MIDP 2.0 action platformer",  # 135 ABOUT_TEXT
    "Enter your name",  # 136 TXT_N_NAME
    "Cancel",  # 137 TXT_CANCEL
    "OK",  # 138 TXT_OK
    "Level %U",  # 139 TXT_LEVEL
    "%U/%U",  # 140 TXT_PAGE
    "Sound effects",  # 141 TXT_SOUND_FX
    "Music",  # 142 TXT_SOUND_MUS
    "No sound",  # 143 TXT_SOUND_NONE
    "Viper",  # 144 TXT_BOTNAME_1
    "Hawk",  # 145 TXT_BOTNAME_2
    "Brick",  # 146 TXT_BOTNAME_3
    "Ghost",  # 147 TXT_BOTNAME_4
    "Razor",  # 148 TXT_BOTNAME_5
    "Tank",  # 149 TXT_BOTNAME_6
    "Spark",  # 150 TXT_BOTNAME_7
    "Wolf",  # 151 TXT_BOTNAME_8
    "Nova",  # 152 TXT_BOTNAME_9
    "Rex",  # 153 TXT_BOTNAME_10
    "Blade",  # 154 TXT_BOTNAME_11
    "Flint",  # 155 TXT_BOTNAME_12
    "Echo",  # 156 TXT_BOTNAME_13
    "Cobra",  # 157 TXT_BOTNAME_14
    "Moose",  # 158 TXT_BOTNAME_15
    "Jinx",  # 159 TXT_BOTNAME_16
    "Bolt",  # 160 TXT_BOTNAME_17
    "Shade",  # 161 TXT_BOTNAME_18
    "Quick and deadly up close.",  # 162 TXT_BOTDESC_1
    "Likes high ground.",  # 163 TXT_BOTDESC_2
    "Slow, but hard to stop.",  # 164 TXT_BOTDESC_3
    "Sneaky. Attacks from behind.",  # 165 TXT_BOTDESC_4
    "Aggressive rusher.",  # 166 TXT_BOTDESC_5
    "Soaks up damage.",  # 167 TXT_BOTDESC_6
    "Fast and jumpy.",  # 168 TXT_BOTDESC_7
    "Hunts in packs.",  # 169 TXT_BOTDESC_8
    "Sharp shooter.",  # 170 TXT_BOTDESC_9
    "Never backs down.",  # 171 TXT_BOTDESC_10
    "Loves close combat.",  # 172 TXT_BOTDESC_11
    "Calm and steady.",  # 173 TXT_BOTDESC_12
    "Hard to pin down.",  # 174 TXT_BOTDESC_13
    "Strikes without warning.",  # 175 TXT_BOTDESC_14
    "Big and stubborn.",  # 176 TXT_BOTDESC_15
    "Unpredictable.",  # 177 TXT_BOTDESC_16
    "Always on the move.",  # 178 TXT_BOTDESC_17
    "Waits in the dark.",  # 179 TXT_BOTDESC_18
    "Welcome",  # 180 MSG_WELCOME_S
    "Welcome, soldier!",  # 181 MSG_WELCOME
    "Good luck out there.",  # 182 MSG_WELCOME_E
    "Online",  # 183 CX_MSG_T_WELCOME
    "Welcome to the online area.",  # 184 MSG_WELCOME_CX
    "Online settings",  # 185 CX_SETTINGS
    "News",  # 186 CX_NEWS
    "Levels",  # 187 CX_LEVELS
    "Online highscore",  # 188 CX_HIGHSCORE
    "Upload score",  # 189 CX_HS
    "Ask first",  # 190 CX_ASK
    "Always",  # 191 CX_ALWAYS
    "Never",  # 192 CX_NEVER
    "User name",  # 193 CX_NAME
    "Password",  # 194 CX_PWD
    "Log in",  # 195 CX_LOGIN
    "Download",  # 196 CX_DOWNLOAD
    "Delete",  # 197 CX_DELETE
    "Retry",  # 198 CX_RETRY
    "Upload",  # 199 CX_UP_ASK_T
    "Upload your score now?",  # 200 CX_UP_ASK
    "Rank: %U",  # 201 CX_RANK
    "Free memory",  # 202 CX_FREEMEM
    "Level memory",  # 203 CX_LEVELMEM
    "%U KB",  # 204 CX_KBYTES
    "Done.",  # 205 CX_COMPLETE
    "Delete this level?",  # 206 CX_DELETE_SURE
    "No levels to show.",  # 207 CX_E_NO_ALEVELS
    "Error",  # 208 CX_ERROR
    "Wrong name or password.",  # 209 CX_E_NAME_PWD
    "No data received.",  # 210 CX_E_NO_DATA
    "Unknown data received.",  # 211 CX_E_UN_DATA
    "No new levels.",  # 212 CX_E_NO_LEVELS
    "Not enough memory.",  # 213 CX_E_NO_SPACE
    "Register",  # 214 CX_M_REGISTER
    "Connecting...",  # 215 CX_CONNECT
    "Online scores",  # 216 CX_HS_ONLINE
    "Server busy. Try later.",  # 217 CX_E_M1002
    "Server error. Try later.",  # 218 CX_E_M1003
    "Connection failed.",  # 219 CX_E_1001
    "Game not found on server.",  # 220 CX_E_9
    "Service not available.",  # 221 CX_E_10
    "The colony has gone silent.\nAn alien swarm took it in one night.\nYour squad lands to take it back.\nThe commander guides you by radio.\nHis orders are simple: find the squad, reach the core and kill the queen, Maite.",  # 222 TXT_INTRO
    "Maite falls and the core goes dark.\nWithout their queen the aliens scatter.\nThe colony is free again.",  # 223 TXT_OUTTRO
    "Credits\nDesign: The team\nCode: The team\nArt: The team\nMusic: The team\nThanks for playing!",  # 224 TXT_CREDITS
    "Weeks later the colonists come home.\nYour squad stands guard at the landing site.\nBut deep under the base, one egg is still warm...",  # 225 TXT_OUTTRO_2
    "5: continue",  # 226 TXT_FIRE_CONTINUE
    "0: skip",  # 227 TXT_FIVE_SKIP
    ":Next",  # 228 TXT_T_CONTINUE
    ":Skip",  # 229 TXT_T_SKIP
    "Press any key",  # 230 TXT_ANY
    "Get ready!",  # 231 TXT_READY
    "Game over",  # 232 TXT_GAMEOVER
    "5",  # 233 KEYS_FIRE
    "4/6",  # 234 KEYS_MOVE
    "2",  # 235 KEYS_JUMP
    "1",  # 236 KEYS_JUMP_LEFT
    "3",  # 237 KEYS_JUMP_RIGHT
    "0",  # 238 KEYS_BULLET
    "Right soft key",  # 239 KEYS_MENU
    "8",  # 240 KEYS_MECH
    "0",  # 241 KEYS_SKIP
    "5",  # 242 KEYS_CONTINUE
    "Left/Right",  # 243 KEYS_MOVE_3650
    "Up",  # 244 KEYS_JUMP_3650
    "1",  # 245 KEYS_JUMP_LEFT_3650
    "3",  # 246 KEYS_JUMP_RIGHT_3650
    "0",  # 247 KEYS_BULLET_3650
    "Right soft key",  # 248 KEYS_MENU_3650
    "Down",  # 249 KEYS_MECH_3650
    "0",  # 250 KEYS_SKIP_3650
    "Joystick",  # 251 KEYS_CONTINUE_3650
    "Joystick",  # 252 KEYS_FIRE_NGAGE
    "Up",  # 253 KEYS_JUMP_NGAGE
    "Joystick",  # 254 KEYS_CONTINUE_NGAGE
    "Bluetooth",  # 255 TXT_BT_BT
    "Host game",  # 256 TXT_BT_START_SERVER
    "Join game",  # 257 TXT_BT_START_CLIENT
    "Searching...",  # 258 TXT_BT_SEARCH
    "Abort",  # 259 TXT_BT_ABORT
    "Please wait...",  # 260 TXT_BT_WAIT
    "Joystick",  # 261 KEYS_FIRE_2
]


def write_utf(s):
    data = s.encode("ascii")  # plain ASCII is identical in modified UTF-8
    return struct.pack(">H", len(data)) + data


def read_all(path):
    with open(path, "rb") as f:
        buf = f.read()
    (count,) = struct.unpack_from(">i", buf, 0)
    pos, out = 4, []
    for _ in range(count):
        (n,) = struct.unpack_from(">H", buf, pos)
        out.append(buf[pos + 2:pos + 2 + n].decode("ascii"))
        pos += 2 + n
    assert pos == len(buf), "trailing bytes"
    return out


def story_pages(s):
    # mirrors InGame.story_nextString: "$" + speaker digit + text, repeated
    assert len(s) >= 2 and s[0] == "$", s
    pages = []
    while s:
        end = s.find("$", 1)
        if end == -1:
            end = len(s)
        speaker, text = s[1], s[2:end]
        assert speaker.isdigit() and text.strip(), s
        pages.append((speaker, text))
        s = s[end:]
    return pages


def main():
    assert len(STRINGS) == 262, len(STRINGS)
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    path = os.path.join(root, "src", "main", "resources", "lang.dat")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(struct.pack(">i", len(STRINGS)))
        for s in STRINGS:
            f.write(write_utf(s))

    back = read_all(path)
    assert back == STRINGS and len(back) == 262
    for i in range(33, 53):
        pages = story_pages(back[i])
        assert 1 <= len(pages) <= 4 and all(len(t) <= 90 for _, t in pages), i
    assert "%B" in back[36]
    for p in ("%F", "%M", "%J", "%B", "%L", "%D", "%Q", "%W"):
        assert back[134].count(p) == 1, p
    print("wrote %s: %d strings" % (path, len(back)))


if __name__ == "__main__":
    main()
