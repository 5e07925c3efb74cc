/* The rules: legal moves, applying a move, refilling the hands, and the stats of S. */
#include "durak.h"

#define BIT(c) (1ULL << (c))

static int count(unsigned long long m) {
    return __builtin_popcountll(m);
}

static void rec(DkLog *log, int len, int a, int b, int c, int d, int e, int f) {
    int *r;

    if(log == 0 || log->n >= 4) return;
    r = log->r[log->n];
    r[0] = a; r[1] = b; r[2] = c; r[3] = d; r[4] = e; r[5] = f;
    log->len[log->n++] = len;
}

static int beats(int x, int y, int trump) {
    return (x / 13 == y / 13 && x % 13 > y % 13) || (x / 13 == trump && y / 13 != trump);
}

void dk_stats(int *S) {
    int c = 0, j = 0, s = 0, h = 0, lc = 0, lcc = 0, i, k, key[52];

    for(i = 0; i < 52; i++) {
        if(S[i] == 68) continue;
        c++;
        if(S[i] == 67) continue;
        if(S[i] == 65) h++;
        if(S[i] == 66) s++;
        if(S[i] < 12) {
            lc++;
            if(S[i] % 2 == 0) lcc++;
        }
        if(S[i] > 11 && S[i] < 64) {
            /* insertion keeps the list sorted by value; equal values stay in order */
            for(k = j; k > 0 && key[k - 1] > S[i]; k--) {
                key[k] = key[k - 1];
                S[52 + k] = S[52 + k - 1];
            }
            key[k] = S[i];
            S[52 + k] = i;
            j++;
        }
    }

    S[104] = j;
    S[105] = h;
    S[106] = s;
    S[107] = lc;
    S[108] = lcc;
    S[109] = c;
    S[110] = S[52] / 13;
}

void dk_load(const int *S, DkGame *g) {
    int c, k, n = 0, cards = 0, val[52];

    for(k = 0; k < 12; k++) g->tab[k] = -1;
    g->hand[0] = g->hand[1] = 0;
    for(c = 0; c < 52; c++) {
        int v = S[c];

        if(v != 68) cards++;
        if(v == 65 || v == 66) g->hand[v - 65] |= BIT(c);
        else if(v >= 0 && v < 12) g->tab[v] = (signed char)c;
        else if(v > 11 && v < 64) {
            for(k = n; k > 0 && val[k - 1] > v; k--) {
                val[k] = val[k - 1];
                g->deck[k] = g->deck[k - 1];
            }
            val[k] = v;
            g->deck[k] = (unsigned char)c;
            n++;
        }
    }
    g->nd = n;
    g->low = cards > 36 ? 0 : 4;
    g->trump = S[52] >= 0 && S[52] < 52 ? S[52] / 13 : 0;
    g->R = S[111] == 65 || S[111] == 66 ? S[111] - 65 : -1;
    g->F = S[113] == 1;
    g->who = (S[115] >> 8) & 63;
    g->over = g->R < 0 || !(S[112] == 65 || S[112] == 66);
    g->flags = S[114];
    g->N = (int)((unsigned)S[114] >> 16);
    if(g->N == 0) g->N = 6;
}

/* Writes the cards back; deck cards keep their values, cards that left the table are discarded. */
static void store(const DkGame *g, int *S, int roles) {
    unsigned long long indeck = 0;
    int c, k;

    for(k = 0; k < g->nd; k++) indeck |= BIT(g->deck[k]);
    for(c = 0; c < 52; c++) {
        if(g->hand[0] & BIT(c)) S[c] = 65;
        else if(g->hand[1] & BIT(c)) S[c] = 66;
        else if(!(indeck & BIT(c)) && S[c] >= 0 && S[c] < 67) S[c] = 67;
    }
    for(k = 0; k < 12; k++) {
        if(g->tab[k] >= 0) S[(int)g->tab[k]] = k;
    }
    if(roles) {
        int m = dk_mover(g);

        S[111] = g->R < 0 ? 68 : 65 + g->R;
        S[112] = m < 0 ? 68 : 65 + m;
        S[113] = g->F;
        S[115] = (S[115] & ~(63 << 8)) | (g->who << 8);
    }
}

/* na and nd: attack and defence cards on the table. */
static void table(const DkGame *g, int *na, int *nd) {
    int k;

    *na = *nd = 0;
    for(k = 0; k < 12; k++) {
        if(g->tab[k] >= 0) {
            if(k & 1) (*nd)++;
            else (*na)++;
        }
    }
}

int dk_mover(const DkGame *g) {
    int na, nd;

    if(g->over) return -1;
    table(g, &na, &nd);
    return g->F || na == nd ? g->R : 1 - g->R;
}

int dk_gen(const DkGame *g, int *out) {
    int R = g->R, D = 1 - R, na, nd, u, n = 0, k, ranks = 0;
    unsigned long long h;

    if(g->over) return 0;
    table(g, &na, &nd);
    u = na - nd;
    if(g->nd == 0 && na == 0 && (g->hand[0] == 0 || g->hand[1] == 0)) return 0;
    for(k = 0; k < 12; k++) {
        if(g->tab[k] >= 0) ranks |= 1 << (g->tab[k] % 13);
    }

    if(g->F || u == 0) {
        int more = na < 6 && u + 1 <= count(g->hand[D]);

        for(h = g->hand[R]; h; h &= h - 1) {
            int c = __builtin_ctzll(h);

            if(na == 0 || (more && (ranks >> (c % 13) & 1))) out[n++] = c | 53 << 16;
        }
        if(na > 0) out[n++] = 55 | 53 << 16;
        return n;
    }

    for(h = g->hand[D]; h; h &= h - 1) {
        int c = __builtin_ctzll(h);

        for(k = 0; k < 12; k += 2) {
            if(g->tab[k] >= 0 && g->tab[k + 1] < 0 && beats(c, g->tab[k], g->trump)) out[n++] = c | g->tab[k] << 16;
        }
        if((g->flags & 0x100) && nd == 0 && c % 13 == g->tab[0] % 13 && na < 6 && count(g->hand[R]) >= na + 1)
            out[n++] = c | 54 << 16;
    }
    out[n++] = 54 | 53 << 16;
    return n;
}

static void draw(DkGame *g, int side) {
    g->hand[side] |= BIT(g->deck[--g->nd]);
}

/* Draws up to the hand size from the top, first (0/1) first; split equally when short if 0x200. */
static void refill(DkGame *g, int first, DkLog *log) {
    int side[2], q[2], got[2] = {0, 0}, i, left;

    side[0] = first;
    side[1] = 1 - first;
    for(i = 0; i < 2; i++) {
        q[i] = g->N - count(g->hand[side[i]]);
        if(q[i] < 0) q[i] = 0;
    }
    if(!(g->flags & 0x200) || g->nd >= q[0] + q[1]) {
        for(i = 0; i < 2; i++) {
            for(; q[i] > 0 && g->nd > 0; q[i]--, got[i]++) draw(g, side[i]);
        }
    } else {
        for(i = 0; g->nd > 0 && (q[0] > 0 || q[1] > 0); i ^= 1) {
            if(q[i] > 0) {
                draw(g, side[i]);
                q[i]--;
                got[i]++;
            }
        }
    }
    left = g->nd + got[0] + got[1];
    for(i = 0; i < 2; i++) {
        left -= got[i];
        if(got[i] > 0) rec(log, 4, 65 + side[i], 1, got[i], left, 0, 0);
    }
}

int dk_apply(DkGame *g, int move, DkLog *log) {
    int lo = move & 0xFFFF, hi = (int)((unsigned)move >> 16);
    int R = g->R, D = 1 - R, na, nd, k, n = 0, F = g->F, who = g->who, W, pog = 0;
    signed char snap[12];

    table(g, &na, &nd);
    if(lo < 52) {
        int side = hi == 53 ? R : D, slot = 2 * na, cov = -1;

        if(hi < 52) {
            cov = hi;
            for(slot = 0; g->tab[slot] != hi; slot++);
            slot++;
        }
        g->hand[side] &= ~BIT(lo);
        g->tab[slot] = (signed char)lo;
        if(!(slot & 1)) g->who = (g->who & ~(1 << slot / 2)) | side << slot / 2;
        if(hi == 54) g->R = D;
        rec(log, 6, 68, 65 + side, lo, slot, count(g->hand[side]), cov);
        return 68;
    }
    if(lo == 54) {
        g->F = 1;
        return 68;
    }

    /* 55: the bout ends */
    for(k = 0; k < 12; k++) {
        snap[k] = g->tab[k];
        if(g->tab[k] >= 0) {
            n++;
            if(F) g->hand[D] |= BIT(g->tab[k]);
            g->tab[k] = -1;
        }
    }
    if(F) rec(log, 4, 65 + D, 0, n, g->nd, 0, 0);
    else rec(log, 2, 67, n, 0, 0, 0, 0);
    g->who = 0;
    refill(g, R, log);
    g->F = 0;
    if(!F) g->R = D;
    if(g->nd > 0 || (g->hand[0] && g->hand[1])) return 68;

    g->over = 1;
    if(!g->hand[0] && !g->hand[1]) return 69;
    W = g->hand[0] ? 1 : 0;
    for(k = 0; k < 12; k++) {
        int owner = k & 1 ? D : (who >> (k / 2)) & 1;

        if(snap[k] >= 0 && owner == W && snap[k] % 13 == g->low) pog++;
    }
    return (65 + W) | (pog > 2 ? 2 : pog) << 16;
}

int dk_moves(const int *S, int *out) {
    DkGame g;

    dk_load(S, &g);
    return dk_gen(&g, out);
}

int dk_do_move(int *S, int move, DkLog *log) {
    DkGame g;
    int mv[DK_MAXMOVES], n, i, r;

    dk_load(S, &g);
    n = dk_gen(&g, mv);
    for(i = 0; i < n && mv[i] != move; i++);
    if(i == n) return -1;
    log->n = 0;
    r = dk_apply(&g, move, log);
    store(&g, S, 1);
    dk_stats(S);
    return r;
}

void dk_take_cards(int *S, int first, DkLog *log) {
    DkGame g;

    dk_load(S, &g);
    log->n = 0;
    refill(&g, first == 65 ? 0 : 1, log);
    store(&g, S, 0);
    dk_stats(S);
}
