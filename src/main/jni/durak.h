/*
 * The rules of the two-player durak and the bot's search, in plain C. The game state is the
 * 116-int array S (CardTable.cardState): S[c] is where card c (suit * 13 + rank) lies, 0..11 a
 * table slot (even = attack, odd = the defence covering it), 12..63 the deck (higher = nearer
 * the top), 65/66 a hand, 67 discarded, 68 not in this game. S[52..110] are the stats that
 * CardUtils.updateStats writes, S[111] the attacker, S[112] the side to move (68 = none),
 * S[113] = 1 after "take", S[114] the setup word (0x100 transfers, 0x200 the last cards are
 * split equally, hand size in the high 16 bits), S[115] bits 8..13 who placed each attack card.
 */
#ifndef DURAK_H
#define DURAK_H

#define DK_STATE 116
#define DK_MAXMOVES 330
#define DK_MAXPLY 32

/* The records of the last mutating call, at most 4 of at most 6 ints. */
typedef struct {
    int n;
    int len[4];
    int r[4][6];
} DkLog;

/* The rules' own view of S: hands as bit masks (bit c = card c), the deck bottom first. */
typedef struct {
    unsigned long long hand[2];     /* [0] = A (65), [1] = B (66) */
    signed char tab[12];            /* the card at each table slot, -1 = empty */
    unsigned char deck[52];         /* deck[0] = the bottom (trump) card, deck[nd - 1] = the top */
    int nd;
    int R, F, who;                  /* attacker 0/1 (-1 = none), take flag, S[115] bits 8..13 */
    int over;                       /* no side to move */
    int trump, low, N, flags;       /* trump suit, lowest rank, hand size, S[114] */
} DkGame;

void dk_load(const int *S, DkGame *g);
int dk_mover(const DkGame *g);
int dk_gen(const DkGame *g, int *out);
int dk_apply(DkGame *g, int move, DkLog *log);

/* Recomputes S[52..110] the way CardUtils.updateStats does. */
void dk_stats(int *S);

/* Writes the legal moves of the side to move into out; returns their count, 0 when the game is over. */
int dk_moves(const int *S, int *out);

/* Applies a legal move: 68 = the game goes on, 65/66/69 | k << 16 = game over, -1 = illegal (S and log unchanged). */
int dk_do_move(int *S, int move, DkLog *log);

/* Refills both hands from the deck, first (65 = A, else B) first. */
void dk_take_cards(int *S, int first, DkLog *log);

/* The search for the side to move: writes [score, pv...] into out (room for DK_MAXPLY + 2) and
 * returns its length, 0 when there is no side to move. */
int dk_bot(const int *S, int depth, const int *weights, int duels, const unsigned char *known, int *out);

#endif
