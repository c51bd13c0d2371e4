/*
 * Stand-in for the game Touhou 10, which these machines lack. It is not the game: it keeps the
 * stage number and the score (divided by 10) at the game's addresses, opens a 640x480 window at
 * (0, 0), and every 1/60 s adds to the score, moves a dot in the play field and draws the life
 * stars in the side panel. After the given number of seconds (default 10) it leaves the stage
 * (stage 0) and exits.
 * Build: gcc -O2 -o th10 th10.c -lX11 (Debian's libx11-dev). Usage: th10 [seconds] [lives]
 */
#define _GNU_SOURCE
#include <X11/Xlib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <time.h>
#include <unistd.h>

#define SCORE_ADDRESS 0x00474C44UL
#define STAGE_ADDRESS 0x00474C7CUL
#define PAGE_ADDRESS (SCORE_ADDRESS & ~0xFFFUL)

/* Where Touhou10Wrapper looks for the life stars. */
#define LIFE_ICON_X 500
#define LIFE_ICON_Y 130
#define LIFE_ICON_SPACING 16
#define MAX_LIVES 8

int main(int argc, char **argv)
{
	int seconds = argc > 1 ? atoi(argv[1]) : 10;
	int lives = argc > 2 ? atoi(argv[2]) : 3;
	if (lives > MAX_LIVES)
		lives = MAX_LIVES;

	void *page = mmap((void *)PAGE_ADDRESS, 4096, PROT_READ | PROT_WRITE,
			MAP_PRIVATE | MAP_ANONYMOUS | MAP_FIXED_NOREPLACE, -1, 0);
	if (page != (void *)PAGE_ADDRESS) {
		perror("th10: can't map the game's memory");
		return 1;
	}
	volatile int32_t *score = (volatile int32_t *)SCORE_ADDRESS;
	volatile int32_t *stage = (volatile int32_t *)STAGE_ADDRESS;

	Display *display = XOpenDisplay(NULL);
	if (!display) {
		fprintf(stderr, "th10: can't open the display\n");
		return 1;
	}
	int screen = DefaultScreen(display);
	Window window = XCreateSimpleWindow(display, RootWindow(display, screen), 0, 0, 640, 480, 0,
			BlackPixel(display, screen), BlackPixel(display, screen));
	XStoreName(display, window, "Touhou 10 stand-in");
	XMapWindow(display, window);
	XMoveWindow(display, window, 0, 0);
	GC gc = XCreateGC(display, window, 0, NULL);
	XSync(display, False);

	*score = 0;
	*stage = 1;

	int frames = seconds * 60;
	for (int frame = 0; frame < frames; frame++) {
		*score += 1;

		/* play field, side panel and a dot going round the field */
		XSetForeground(display, gc, 0x202040);
		XFillRectangle(display, window, gc, 0, 0, 640, 480);
		XSetForeground(display, gc, 0x000000);
		XFillRectangle(display, window, gc, 32, 16, 384, 448);
		XSetForeground(display, gc, 0xFFFFFF);
		XFillArc(display, window, gc, 32 + (frame * 3) % 376, 16 + (frame * 2) % 440, 8, 8, 0, 360 * 64);

		/* life stars, centred where the wrapper looks */
		XSetForeground(display, gc, 0xFF2020);
		for (int i = 0; i < lives; i++) {
			int x = LIFE_ICON_X + i * LIFE_ICON_SPACING;
			XPoint star[] = { {x, LIFE_ICON_Y - 6}, {x + 2, LIFE_ICON_Y - 2}, {x + 6, LIFE_ICON_Y - 2},
				{x + 3, LIFE_ICON_Y + 1}, {x + 4, LIFE_ICON_Y + 6}, {x, LIFE_ICON_Y + 3},
				{x - 4, LIFE_ICON_Y + 6}, {x - 3, LIFE_ICON_Y + 1}, {x - 6, LIFE_ICON_Y - 2},
				{x - 2, LIFE_ICON_Y - 2} };
			XFillPolygon(display, window, gc, star, 10, Nonconvex, CoordModeOrigin);
		}
		XFlush(display);

		struct timespec wait = { 0, 1000000000L / 60 };
		nanosleep(&wait, NULL);
	}

	*stage = 0;
	XCloseDisplay(display);
	return 0;
}
