/*
 * The bot's search: alpha-beta over a few deals of the cards the side to move cannot see,
 * deepened one half-move at a time until the node cap. The deals are drawn with a generator
 * seeded from what that side sees, so hidden cards never change the result.
 */
#include <stdlib.h>
#include <string.h>
#include "durak.h"

#define BIT(c) (1ULL << (c))
#define SAMPLES 8
#define NODE_CAP 6000000L
#define INF 1000000
#define WIN 10000
#define UNKNOWN 299

typedef unsigned long long u64;

typedef struct {
    int P;                  /* the side the search plays for */
    int val[52];            /* a card's weight, or the average weight if not known at the root */
    long nodes;
    int capped, aborted, cut;
    int pv[DK_MAXPLY + 1][DK_MAXPLY + 1];
    int pvlen[DK_MAXPLY + 1];
} Search;

static u64 mix(u64 h, u64 v) {
    h ^= v + 0x9E3779B97F4A7C15ULL + (h << 6) + (h >> 2);
    h ^= h >> 31;
    h *= 0xBF58476D1CE4E5B9ULL;
    return h ^ (h >> 29);
}

static u64 next(u64 *s) {
    u64 z = (*s += 0x9E3779B97F4A7C15ULL);

    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

static int eval(const Search *s, const DkGame *g) {
    u64 h[2];
    int n[2], avg[2], x, k, e, P = s->P, O = 1 - P;

    h[0] = g->hand[0];
    h[1] = g->hand[1];
    if(g->F) {
        for(k = 0; k < 12; k++) {
            if(g->tab[k] >= 0) h[1 - g->R] |= BIT(g->tab[k]);
        }
    }
    for(x = 0; x < 2; x++) {
        int sum = 0;

        n[x] = __builtin_popcountll(h[x]);
        for(; h[x]; h[x] &= h[x] - 1) sum += s->val[__builtin_ctzll(h[x])];
        avg[x] = n[x] ? 100 * sum / n[x] : 0;
    }
    e = avg[P] - avg[O] + (g->nd == 0 ? 250 : 100) * (n[O] - n[P]);
    if(e > 9500) e = 9500;
    if(e < -9500) e = -9500;
    return e == 0 ? 1 : e;
}

static int terminal(const Search *s, int r) {
    int w = r & 0xFFFF, v = WIN + 500 * (r >> 16);

    return w == 69 ? 0 : w - 65 == s->P ? v : -v;
}

/* Cheap ordering: the weakest card first, actions last. */
static int order(const DkGame *g, int *mv, int n) {
    int key[DK_MAXMOVES], i, j;

    for(i = 0; i < n; i++) {
        int lo = mv[i] & 0xFFFF, k = lo < 52 ? lo % 13 + (lo / 13 == g->trump ? 13 : 0) : 100, m = mv[i];

        for(j = i; j > 0 && key[j - 1] > k; j--) {
            key[j] = key[j - 1];
            mv[j] = mv[j - 1];
        }
        key[j] = k;
        mv[j] = m;
    }
    return n;
}

static int ab(Search *s, const DkGame *g, int depth, int alpha, int beta, int ply) {
    int mv[DK_MAXMOVES], n, i, best, max;

    s->pvlen[ply] = 0;
    if(++s->nodes > NODE_CAP && s->capped) {
        s->aborted = 1;
        return 0;
    }
    if(depth == 0) {
        s->cut = 1;
        return eval(s, g);
    }
    max = dk_mover(g) == s->P;
    n = order(g, mv, dk_gen(g, mv));
    best = max ? -INF : INF;
    for(i = 0; i < n; i++) {
        DkGame c = *g;
        int r = dk_apply(&c, mv[i], 0), v;

        if(r != 68) {
            v = terminal(s, r);
            s->pvlen[ply + 1] = 0;
        } else {
            v = ab(s, &c, depth - 1, alpha, beta, ply + 1);
        }
        if(s->aborted) return 0;
        if(max ? v > best : v < best) {
            best = v;
            s->pv[ply][0] = mv[i];
            memcpy(&s->pv[ply][1], s->pv[ply + 1], s->pvlen[ply + 1] * sizeof(int));
            s->pvlen[ply] = s->pvlen[ply + 1] + 1;
        }
        if(max && best > alpha) alpha = best;
        if(!max && best < beta) beta = best;
        if(alpha >= beta) break;
    }
    return best;
}

int dk_bot(const int *S, int depth, const int *weights, int duels, const unsigned char *known, int *out) {
    static const int base[2][2] = {{4, 27}, {0, 39}};
    struct {
        Search s;
        DkGame games[SAMPLES];
        int rm[DK_MAXMOVES], sum[DK_MAXMOVES], zero[DK_MAXMOVES], best[DK_MAXMOVES];
        int pv[2][DK_MAXMOVES][DK_MAXPLY + 1], pvn[2][DK_MAXMOVES];
    } *w;
    DkGame root;
    int nroot, P, O, c, i, k, d, K, nu = 0, nuo, pool[52], len, b, tcard, full;
    u64 knownO = 0, seen, seed = 0x6475726BULL;

    dk_load(S, &root);
    P = dk_mover(&root);
    if(P < 0 || (w = malloc(sizeof(*w))) == 0) return 0;
    nroot = dk_gen(&root, w->rm);
    if(nroot == 0) {
        free(w);
        return 0;
    }
    O = 1 - P;
    if(depth < 1) depth = 1;
    if(depth > DK_MAXPLY) depth = DK_MAXPLY;
    if(duels < 0) duels = 0;
    if(duels > 60) duels = 60;

    /* what the side to move sees: its hand, the table, the trump card, the flagged cards of the
       other hand, and which cards are gone; the rest is the pool of unseen cards */
    tcard = root.nd > 0 ? root.deck[0] : S[52];
    for(c = 0; c < 52; c++) {
        if((root.hand[O] & BIT(c)) && ((known && known[c]) || c == tcard)) knownO |= BIT(c);
    }
    seen = root.hand[P] | knownO | (tcard >= 0 && tcard < 52 ? BIT(tcard) : 0);
    for(k = 0; k < 12; k++) {
        if(root.tab[k] >= 0) seen |= BIT(root.tab[k]);
        seed = mix(seed, root.tab[k]);
    }
    full = root.low == 0;
    for(c = 0; c < 52; c++) {
        int wt = weights ? weights[c] : c % 13 < base[full][0] ? 0
                : c % 13 - base[full][0] + (c / 13 == root.trump ? base[full][1] : 0);

        w->s.val[c] = seen & BIT(c) ? wt : duels;
        if(!(seen & BIT(c)) && S[c] != 67 && S[c] != 68) pool[nu++] = c;
        seed = mix(seed, S[c] == 67 || S[c] == 68 ? S[c] : 0);
    }
    nuo = __builtin_popcountll(root.hand[O]) - __builtin_popcountll(knownO);
    seed = mix(mix(mix(seed, root.hand[P]), knownO), tcard);
    seed = mix(mix(mix(seed, nuo), root.nd), P);
    seed = mix(mix(mix(seed, root.R), root.F), root.who);
    seed = mix(mix(seed, root.flags), depth);

    /* the deals: the pool shuffled, its first cards to the other hand, the rest above the trump */
    K = nu == 0 ? 1 : SAMPLES;
    for(i = 0; i < K; i++) {
        DkGame *g = &w->games[i];
        int p[52];

        *g = root;
        memcpy(p, pool, sizeof(int) * nu);
        for(k = nu - 1; k > 0; k--) {
            int j = (int)(next(&seed) % (u64)(k + 1)), t = p[k];

            p[k] = p[j];
            p[j] = t;
        }
        g->hand[O] = knownO;
        for(k = 0; k < nu && k < nuo; k++) g->hand[O] |= BIT(p[k]);
        if(root.nd > 0) {
            g->nd = 1;
            g->deck[0] = (unsigned char)tcard;
            for(; k < nu && g->nd < 52; k++) g->deck[g->nd++] = (unsigned char)p[k];
        }
    }

    /* deepen until the node cap; an iteration the cap cuts short is dropped */
    w->s.P = P;
    w->s.nodes = 0;
    for(d = 1; d <= depth; d++) {
        Search *s = &w->s;

        s->capped = d > 1;
        s->aborted = 0;
        s->cut = 0;
        for(i = 0; i < nroot; i++) {
            w->sum[i] = 0;
            w->zero[i] = 1;
        }
        for(k = 0; k < K && !s->aborted; k++) {
            for(i = 0; i < nroot && !s->aborted; i++) {
                DkGame g = w->games[k];
                int r = dk_apply(&g, w->rm[i], 0), v;

                if(r != 68) {
                    v = terminal(s, r);
                    s->pvlen[1] = 0;
                } else {
                    v = ab(s, &g, d - 1, -INF, INF, 1);
                }
                w->sum[i] += v;
                w->zero[i] &= v == 0;
                if(k == 0) {
                    w->pv[1][i][0] = w->rm[i];
                    memcpy(&w->pv[1][i][1], s->pv[1], s->pvlen[1] * sizeof(int));
                    w->pvn[1][i] = s->pvlen[1] + 1;
                }
            }
        }
        if(s->aborted) break;
        for(i = 0; i < nroot; i++) {
            int avg = w->sum[i] / K;

            w->best[i] = avg == 0 && !w->zero[i] ? 1 : avg;
        }
        memcpy(w->pv[0], w->pv[1], sizeof(w->pv[0]));
        memcpy(w->pvn[0], w->pvn[1], sizeof(w->pvn[0]));
        if(!s->cut) break;
    }

    for(b = 0, i = 1; i < nroot; i++) {
        if(w->best[i] > w->best[b]) b = i;
    }

    /* the line in the first deal: the other side's moves negated, unseen cards as 299 */
    root = w->games[0];
    out[0] = w->best[b];
    for(i = 0; i < w->pvn[0][b]; i++) {
        int m = w->pv[0][b][i], lo = m & 0xFFFF, hi = (int)((unsigned)m >> 16), side = dk_mover(&root);

        dk_apply(&root, m, 0);
        if(lo < 52 && !(seen & BIT(lo))) lo = UNKNOWN;
        if(hi < 52 && !(seen & BIT(hi))) hi = UNKNOWN;
        out[i + 1] = side == P ? lo | hi << 16 : -(lo | hi << 16);
    }
    for(len = w->pvn[0][b] + 1; len < 3; len++) out[len] = -UNKNOWN;
    free(w);
    return len;
}
