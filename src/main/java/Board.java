/*
 * Builds a vertically scrolling course out of segments of 12x12 cells, each segment a copy of one
 * tileData template. A parallel tileState array per segment uses its low bits to hide or clear
 * cells and its high byte to hold gate states and wave counters. generateLevel must run before any
 * other call, and the constructor runs it; reset later restores tileState from savedState. Every
 * pixel-rectangle query maps pixels to cells and segments the same way and judges each cell by
 * compareTypes. advanceScroll and drawBackdrop move the view and step the animation and wave
 * counters, while paint, drawSegments and drawCliffEdges draw with DirectGraphics from 4444 ARGB
 * pixel arrays loaded when the class initializes.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Coordinates are board pixels: x runs 0..143 across a segment's 12 columns and y grows by 144 per
 * segment in segmentTypes order. So cell (col, row) of segment s has its corner at col * 12, s *
 * 144 + row * 12.
 */
class Board {
    
    Image img;
    
    // Level determines which tiles make it into the level parts
    int level = 0;
    
    /**
     * Eleven segment templates indexed [template][x][y]: each brace line below is one column
     * listed top to bottom, so columns 0 and 11 are the 0x4b edges (type 3, which canMoveTo treats
     * as blocking). In a tile short, bits 0-2 hold the type, bits 3-4 and 5-7 feed getTileDx
     * and getTileDy, the high byte is the meta, and bits 12-14 inside that byte are the layer.
     */
    static final short[][][] tileData = {
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xeb, 0xeb, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xe9, 0xe9, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xe9, 0xe9, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xe9, 0xe9, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xe9, 0xe9, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xe9, 0xe9, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xe9, 0xe9, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xe9, 0xe9, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xe9, 0xe9, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0xeb, 0xeb, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x48, 0x204d, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x3000), 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x4c, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x1000), 0x48 },
	    { 0x48, 0x104a, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x7000), 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x6000), 0x404a, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x304a, 0x48, 0x48 },
	    { 0x48, 0x4a, 0x48, 0x4048, 0x48, 0x48, 0x48, 0x48, 0x48, 0x504d, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x4a, 0x48, 0x504a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x7000), 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x4e, 0xe) | 0x48 | 0x2000), 0x48, 0x4a, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x104a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x504a, 0x48, 0x48, 0x48, 0x4d, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x204d, 0x48, 0x48, 0x48, 0x204a, 0x48, 0x48, 0x4d, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x404a, 0x48, 0x104a, 0x48, 0x304a, 0x48, 0x48, 0x48, 0x48, 0x4a, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x7000), 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x304a, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x6000), 0x48, 0x48, 0x48, 0x4c, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x4000), 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x4e, 0xe) | 0x48 | 0x2000), 0x4a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x504d, 0x48, 0x504a, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x5000), 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x4d, 0x48, 0x204a, 0x48, 0x204d, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x404a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x404a, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x7000), 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x6000), 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x4a, 0x48, 0x48, 0x48, 0x4c, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x5000), 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x4a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x304a, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x304a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x4e, 0xa) | 0x48 | 0x4000), (short) (packTile(0x6, 0x0) | 0x48 | 0x1000), 0x504d, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x104a, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x3000), 0x48, 0x48, 0x204d, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x4a, (short) (packTile(0x6, 0x0) | 0x48 | 0x4000), 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x1000), 0x48 },
	    { 0x48, 0x4a, 0x48, 0x48, 0x4c, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x504d, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x4e, 0xf) | 0x48 | 0x6000), 0x48, 0x48, 0x48 },
	    { 0x48, 0x204a, (short) (packTile(0x6, 0x0) | 0x48 | 0x7000), 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x304a, 0x48, 0x48, 0x4a, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x404a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x4d, 0x48, 0x604a, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x104a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x504d, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x204d, 0x48, 0x4a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x4a, 0x48 },
	    { 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8 },
	    { 0xa8, 0xa8, (short) (packTile(0x6, 0x0) | 0xa8 | 0x4000), 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8 },
	    { 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0x60aa, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8 },
	    { 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0x20aa, 0xa8 },
	    { 0x48, 0x504a, 0x48, 0x48, 0x304a, 0x48, 0x48, 0x4c, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x7000), 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x4d, 0x104a, (short) (packTile(0x6, 0x0) | 0x48 | 0x5000), 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x504d, 0x48, 0x48, 0x4a, 0x48, 0x48, 0x4c, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x504a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0xaa, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, (short) (packTile(0x6, 0x0) | 0x48 | 0x7000), 0x48, 0x48 },
	    { 0xa8, 0xa8, 0xa8, 0xa8, 0x20aa, 0xa8, 0xa8, 0xa8, 0xaa, 0x48, 0x48, 0x48 },
	    { 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0x48, 0x48, 0x48 },
	    { 0x48, 0xa8, (short) (packTile(0x6, 0x0) | 0xa8 | 0x1000), 0xa8, 0x70aa, 0xa8, 0xa8, 0xa8, (short) (packTile(0x6, 0x0) | 0xa8 | 0x6000), 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x4e, 0xe) | 0x48 | 0x3000), 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x4d, 0x48, 0x4a, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x404a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x204d, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x2000), 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x5000), 0x48, 0x48, 0x48 },
	    { 0x48, 0x204d, 0x48, 0xa8, 0xa8, 0xa8, 0x50ad, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8 },
	    { 0x48, 0x48, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8 },
	    { 0x48, 0x48, 0x404a, 0x48, 0x604a, 0x48, 0x48, 0x48, 0x304a, 0x48, 0x48, 0x48 },
	    { 0x48, 0x204a, (short) (packTile(0x6, 0x0) | 0x48 | 0x7000), 0x48, 0x48, 0x4c, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x404a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x4a, 0x48, 0x48, 0x48 },
	    { 0x48, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8 },
	    { 0x48, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0x50a8, (short) (packTile(0x6, 0x0) | 0xa8 | 0x1000), 0xa8, 0xad, 0xa8 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x4000), 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0x4a, 0x48, 0x48, 0x48, 0x48, 0x204d, 0x48 },
	    { 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0x4a, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x104a, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, (short) (packTile(0x6, 0x0) | 0xa8 | 0x7000), 0x4a, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0x4a, 0x48 },
	    { 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x3000), 0x48, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8, 0xac, 0xa8 },
	    { 0x48, (short) (packTile(0x4e, 0xe) | 0x48 | 0x5000), 0x48, 0x48, 0x48, 0x48, 0x204a, 0xa8, 0xa8, 0xa8, 0xa8, 0xa8 },
	    { 0x48, 0x48, 0x48, 0x504d, 0x48, 0x48, 0x48, 0x4d, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x6000), 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x48, 0x4a, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x4000), 0x4a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x1048, 0x204d, 0x48, 0x4a, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x204a, 0x48, 0x48, 0x48, 0x4c, 0x48, 0x48 },
	    { 0x48, 0x48, 0x504a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x604a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x4a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x3000), 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x204a, 0x48, 0x4d, 0x704a, (short) (packTile(0x4e, 0xe) | 0x48 | 0x7000), 0x48, 0x4a, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x4a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x504d, 0x48 },
	    { 0x48, 0x48, 0x204a, (short) (packTile(0x4e, 0xe) | 0x48 | 0x1000), 0x48, 0x4a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } },
	{
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x504a, 0x48, 0x404a, 0x4a, 0x48, 0x48, 0x4a, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x204d, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x1000), 0x48, 0x4a, 0x404a, 0x48, 0x48, 0x48, 0x4a, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, (short) (packTile(0x4e, 0xf) | 0x48 | 0x7000), 0x4d, 0x48, 0x48, 0x48 },
	    { 0x48, 0x304a, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x48, 0x48, 0x504d, 0x48, 0x48, 0x604a, 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x4000), 0x4a, 0x48, 0x48, 0x48 },
	    { 0x48, (short) (packTile(0x6, 0x0) | 0x48 | 0x2000), 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x4c, 0x48, (short) (packTile(0x4e, 0xe) | 0x48 | 0x5000), 0x48 },
	    { 0x48, 0x4b, (short) (packTile(0x6, 0x0) | 0x48 | 0x6000), 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48, 0x48 },
	    { 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b, 0x4b } }
    };
    
    /**
     * Only paint reads this: while it is 0, segment 0 is drawn with image set (img + 3) % 4
     * instead of img.
     */
    int phase = 0;
    
    // Sequence of level parts in a particular level
    int[] segmentTypes;
    
    // Current state of tiles in the board and the state restored by reset()
    short[][][] tileState, savedState;
    
    /**
     * Screen size in pixels. paint clears this area and isOnScreen culls anything starting at or
     * below viewHeight.
     */
    int viewWidth, viewHeight;
    
    /**
     * Pixel offset into the current segment, which advanceScroll keeps in 0..143. segment is the
     * segmentTypes index of the segment at the top of the view, and it can drop below 0 when
     * advanceScroll steps backward.
     */
    int scrollOffset = 0;
    int scrollPos = 0;
    int segment = 0;

    /**
     * True only for the length of one advanceScroll call.
     */
    boolean scrolling = false;
    
    /**
     * Each entry is a 144-element array holding one 12x12 image in the TYPE_USHORT_4444_ARGB
     * layout the draw calls use. tileImages is indexed [image set][tile type], overlayImages
     * [state from getGateState][image set], and animImages [slow, fast, fall][frame].
     */
    static final short[][][] tileImages = new short[4][8][144];
    static final short[][][] overlayImages = new short[4][4][144];
    static final short[][][] animImages = new short[3][4][144];
    
    Random rand;
    /**
     * Counts advanceScroll calls; every water animation offset in drawTileLayer is derived from
     * it.
     */
    long ticks = 0;
    
    static {
	// Runs once when the class loads. A single try covers every load, so the first IOException
	// skips all images after it and only prints a message.
	try {
	    for (int i = 0; i < 4; i++) {
		// Slots 3, 2, 7, 4, 5 and 6 of each set receive the land, obstacle, cliff, gate, reward
		// and sharp images. All four sets load the same cliff resource.
		Rapids.loadRaw(tileImages[i][3], "/land" + i + ".01b");
		Rapids.loadRaw(tileImages[i][2], "/obstacle" + i + ".01b");
		Rapids.loadRaw(tileImages[i][7], "/cliff.01b");
		Rapids.loadRaw(tileImages[i][4], "/gate" + i + ".01b");
		Rapids.loadRaw(tileImages[i][5], "/reward" + i + ".01b");
		Rapids.loadRaw(tileImages[i][6], "/sharp" + i + ".01b");
		
		// State 1 gets the hazard image through the plain call. State 3 gets the five-argument
		// call with 12, 12 and FLIP_HORIZONTAL.
		Rapids.loadRaw(overlayImages[1][i], "/hazard" + i + ".01b");
		Rapids.loadRaw(overlayImages[3][i], "/hazard" + i + ".01b", 12, 12, DirectGraphics.FLIP_HORIZONTAL);
		
		// Set 1 fills states 0 and 2 with the 270 and 90 arguments instead of the FLIP_HORIZONTAL
		// used for the other sets.
		if (i == 1) {
		    Rapids.loadRaw(overlayImages[2][i], "/hazard" + i + ".01b", 12, 12, 90);
		    Rapids.loadRaw(overlayImages[0][i], "/hazard" + i + ".01b", 12, 12, 270);
		} else {
		    Rapids.loadRaw(overlayImages[0][i], "/hazard" + i + ".01b");
		    Rapids.loadRaw(overlayImages[2][i], "/hazard" + i + ".01b", 12, 12, DirectGraphics.FLIP_HORIZONTAL);
		}
	    }
	    
	    // Four frames each of the slow, fast and falling water, used by drawTileLayer.
	    for (int i = 0; i < 4; i++) {
		Rapids.loadRaw(animImages[0][i], "/flowslow" + i + ".01b");
		Rapids.loadRaw(animImages[1][i], "/flowfast" + i + ".01b");
		Rapids.loadRaw(animImages[2][i], "/flowfall" + i + ".01b");
	    }
	} catch (IOException e) {
	    System.out.println("Error: Image.createImage() failed. " + e);
	}
    }
    
    /**
     * Example: segment 2 with scrollOffset 7 reports 3, while scrollOffset 6 still reports 2.
     */
    public int getDisplaySegment() {
	// Count the next segment once the scroll has passed half a tile
	if (scrollOffset > 6)
	    return segment + 1;
	else
	    return segment;
    }
    
    /**
     * Only raises the counter. The segment count and layer filtering follow it the next time
     * generateLevel runs, for example through restart().
     */
    public synchronized void nextLevel() {
	level++;
    }
    
    /**
     * level is zero-based, so the first level reports 1.
     */
    public synchronized int getLevelNumber() {
	return level + 1;
    }
    
    /**
     * Scans only the first n entries, so later slots are ignored; an n of 0 gives false.
     */
    public boolean contains(int[] array, int key, int n) {
	for (int i = 0; i < n; i++) {
	    if (array[i] == key)
		return true;
	}
	
	return false;
    }
    
    /**
     * Adds one segment per level up to a cap of 7. Level 0 gives 3, level 2 gives 5, and level 4
     * or higher gives 7.
     */
    public int getSegmentCount() {
	int segCount = 3;
	if (level < 4) segCount += level; else segCount += 4;
	
	return segCount;
    }
    
    /**
     * Picks the segment order, then rebuilds tileState and savedState from the templates. Both
     * arrays are replaced, so all earlier tile progress is dropped.
     */
    public void generateLevel() {
	int segCount = getSegmentCount();
	
	segmentTypes = new int[segCount];
	
	for (int j = 0; j < segCount; j++) {
	    // The first and last segments always use template 0; the segments between them get
	    // distinct templates from 1 to 10.
	    if (j == 0 || j == segCount - 1)
		segmentTypes[j] = 0;
	    else {
		int type;
		do {
		    // >>> 1 clears the sign bit, so the remainder is 0..9 and type is 1..10. There are at
		    // most 5 middle segments and 10 templates, so the retry loop always finds an unused
		    // one.
		    type = (rand.nextInt() >>> 1) % 10 + 1;
		} while (contains(segmentTypes, type , j));
		
		segmentTypes[j] = type;
	    }
	}
	
	tileState = new short[segCount][12][12];
	savedState = new short[segCount][12][12];
	
	// Extract the object and cliff sections of the level
	for (int i = 0; i < segCount; i++) {
	    for (int j = 0; j < 12; j++) {
		for (int k = 0; k < 12; k++) {
		    tileState[i][j][k] = 0;
		    
		    short tile = tileData[segmentTypes[i]][j][k];
		    // A cell whose layer exceeds the current level is hidden by storing its own type as
		    // its state, which makes compareTypes give 0. Example: 0x504a (layer 5, type 2) stays
		    // hidden through level 4 and blocks from level 5 on. Types 0 and 1 are never hidden,
		    // and layer-0 cells always show.
		    if (getTileLayer(tile) > level)
			if (getTileType(tile) != 0 && getTileType(tile) != 1)
			    tileState[i][j][k] = (short)getTileType(tile);
		    
		    // savedState is the copy that reset() restores from.
		    savedState[i][j][k] = tileState[i][j][k];
		}
	    }
	}
    }
    
    /**
     * The low byte is the type byte and the high byte is the meta. Both are masked to 8 bits, so a
     * negative byte meta still lands correctly. Example: packTile(4, 2) is 0x0204.
     */
    public static short packTile(int tileType, int meta) {
	return (short)((tileType & 0xFF) | ((meta & 0xFF) << 8));
    }
    
    /**
     * Same bits as getTileMeta, returned as a signed byte, so callers mask the result with 0xFF
     * before doing arithmetic on it.
     */
    public static byte highByte(short s) {
	return (byte)(0xFF & (s >> 8));
    }
    
    public static byte lowByte(short s) {
	return (byte)(0xFF & s);
    }
    
    // dx is stored in bits 0-2 offset by 3, dy in bits 3-5 and dz in bits 6-7, each offset by 1
    public static byte packDirection(int dx, int dy, int dz) {
	// Values that fit are dx -3..4, dy -1..6 and dz -1..2; anything outside wraps through the
	// masks. Example: packDirection(0, 1, 0) is 3 | 2 << 3 | 1 << 6 = 0x53, which getMoveX,
	// getMoveY and getMoveZ read back as 0, 1 and 0.
	dx += 3;
	dy++;
	dz++;
	
	return (byte)((dx & 0x7) | ((dy & 0x7) << 3) | ((dz & 0x3) << 6));
    }

    /**
     * Works on either a template cell or a state value, since both keep the type in the low three
     * bits.
     */
    public static int getTileType(short s) {
	return s & 0x7;
    }

    /**
     * Gives a cell's effective type: the template type minus the state's low three bits. A state
     * low part of 0 leaves the template type in force. A state equal to the template type yields
     * 0; that covers hidden layers, collected rewards and gates set with packTile(4, 2). Every
     * range query below compares this value, never the raw template.
     */
    public static int compareTypes(short s1, short s2) {
	return (s1 & 0x7) - (s2 & 0x7);
    }

    public static byte getTileMeta(short s) {
	return (byte)(0xFF & (s >> 8));
    }

    /**
     * Returns bits 5-7 minus 1, so 0x48 gives 1, 0xa8 gives 4, and 0xe8 or 0xe9 give 6. The layer
     * bits are outside this field.
     */
    public static int getTileDy(short s) {
	return ((s >> 5) & 0x7) - 1;
    }

    /**
     * Bits 3-4 minus 1 (-1..2) times getTileDy; for 0x48 that is 1 * 0 = 0.
     */
    public static int getTileDx(short s) {
	return getTileDy(s) * (((s >> 3) & 0x3) - 1);
    }

    /**
     * These are the inverses of packDirection. Each field is masked before its offset is removed,
     * so a negative byte reads the same as its unsigned form.
     */
    public static int getMoveY(byte meta) {
	return ((meta >> 3) & 0x7) - 1;
    }

    public static int getMoveX(byte meta) {
	return (meta & 0x7) - 3;
    }

    public static int getMoveZ(byte meta) {
	return ((meta >> 6) & 0x3) - 1;
    }
    
    /**
     * Building level 0's three segments here ensures that segmentTypes and tileState exist before
     * any query or draw.
     */
    public Board(int w, int h) {
	viewWidth = w;
	viewHeight = h;
	
	rand = new Random();
	generateLevel();
    }
    
    /**
     * Tests a w-by-h sprite at board pixel x, y against every type-6 cell of one segment. Each
     * cell is placed at its corner plus its current wave offset, and since y is absolute, ty adds
     * segment * 144. The loop checks all 144 cells rather than stopping at the first hit.
     */
    public boolean collidesWithSprite(int x, int y, int w, int h, int segment, short[] mask, int set) {
	boolean coll = false;
	
	short[][] segmentData = tileData[segmentTypes[segment]];
	
	for (int i = 0; i < 12; i++) {
	    for (int j = 0; j < 12; j++) {
		if (compareTypes(segmentData[i][j], tileState[segment][i][j]) == 6) {
		    byte meta = getTileMeta(segmentData[i][j]);
		    byte stateMeta = highByte(tileState[segment][i][j]);
		    int tx = i * 12 + getSlotOffsetX(meta, stateMeta & 0xFF);
		    int ty = segment * 12 * 12 + j * 12 + getSlotOffsetY(meta, stateMeta & 0xFF);
		    
		    // Overlap of the spans [x, x + w) and [tx, tx + 12), and likewise in y.
		    if (((x <= tx && x + w > tx) || (x >= tx && x < tx + 12)) &&
			((y <= ty && y + h > ty) || (y >= ty && y < ty + 12))) {
			
			// Without a mask, a bounding-box overlap is a hit. With one, mask must be w pixels wide
			// and row-major, and a hit needs non-zero pixels in both images at the same spot.
			if (mask != null) {
			    // xo and yo skip into the mask and xn and yn into the 12x12 obstacle image, so
			    // both start at the shared corner. Example: x 20, w 10 and tx 24 give xo 4, xn 0
			    // and clipj = min(6, 12) = 6, which compares obstacle columns 0-5 with mask
			    // columns 4-9.
			    int xn = 0, xo = 0, yn = 0, yo = 0;
			    if (x < tx) xo = tx - x; else xn = x - tx;
			    if (y < ty) yo = ty - y; else yn = y - ty;
			    
			    short[] obstacle;
			    // A zero-length slot uses the fixed sharp image. A moving one uses the hazard
			    // overlay picked by getGateState, the same image drawGrid shows for that cell.
			    if (isEmptySlot(meta))
				obstacle = tileImages[set][6];
			    else
				obstacle = overlayImages[getGateState(meta, stateMeta & 0xFF)][set];
			    
			    int clipi = Math.min(h - yo, 12 - yn);
			    int clipj = Math.min(w - xo, 12 - xn);
			    
			    for (int ci = 0; ci < clipi; ci++)
				for (int cj = 0; cj < clipj; cj++)
				    if (obstacle[(ci + yn) * 12 + (cj + xn)] != 0 && mask[(ci + yo) * w + cj + xo] != 0)
					coll = true;
			} else
			    coll = true;
		    }
		}
	    }
	}
	
	return coll;
    }
    
    // Updates the state of the gate tiles beside the given rectangle; returns 1 when the
    // gate on the left side was switched to state 2
    public int resolveSideCollision(int x, int y, int dx, int dy, int lx, int ly) {
	boolean rev = false;
	
	// The left band starts 12 pixels before x at y, and the right band starts 12 pixels before
	// x + dx at y + dy. A change only applies when exactly one side holds gates.
	int nL = countTilesOfType(x - 12, y, lx + 12, ly, 4);
	int nR = countTilesOfType(x + dx - 12, y + dy, lx + 12, ly, 4);
	
	// Entering gates. The state comes from the last gate found while scanning grid columns from 1,
	// since column 0 is skipped. Unless that state is 2, a downward or sideways move sets every
	// gate in an area grown by 12 pixels on each side to high byte 1 with low bits 0, so those
	// gates remain type 4.
	if (nL == 0 && nR > 0) {
	    short[][] tiles = extractTileGrid(x + dx - 12, y + dy, lx + 12, ly, 4);
	    byte state = 0;
	    
	    for (int i = 1; i < tiles.length; i++) {
		for (int j = 0; j < tiles[0].length; j++)
		    if (getTileType(lowByte(tiles[i][j])) == 4) {
			state = highByte(tiles[i][j]);
		    }
	    }
	    
	    if (state != 2 && (dy > 0 || dx != 0))
		setTileState(x + dx - 12, y + dy - 12, lx + 24, ly + 24, 4, packTile(0, 1));
	}
	
	// Leaving gates. The same scan runs over the left band; the case that is not switched to state
	// 2 below resets the gates in the grown area to state 0, unless the scanned state was 2.
	if (nL > 0 && nR == 0) {
	    short[][] tiles = extractTileGrid(x - 12, y, lx + 12, ly, 4);
	    byte state = 0;
	    
	    for (int i = 1; i < tiles.length; i++) {
		for (int j = 0; j < tiles[0].length; j++)
		    if (getTileType(lowByte(tiles[i][j])) == 4)
			state = highByte(tiles[i][j]);
	    }
	    
	    // Switching to state 2 needs a downward move, the gate in state 1, and exactly one gate
	    // in the 12x12 area at x, y + dy - 12.
	    if (dy > 0 && state == 1 && countTilesOfType(x, y + dy - 12, 12, 12, 4) == 1) {
		// packTile(4, 2) puts the gate's own type in the low bits, so compareTypes turns these
		// gates into type 0. They then stop blocking and are no longer drawn or counted as gates.
		setTileState(x - 12, y - 12, lx + 24, ly + 24, 4, packTile(4, 2));
		rev = true;
	    } else
		if (state != 2)
		    setTileState(x - 12, y - 12, lx + 24, ly + 24, 4, packTile(0, 0));
	}
	
	return rev ? 1 : 0;
    }
    
    /**
     * Adds delta to the counter in the state high byte of each cell with the given effective type
     * inside the pixel rectangle. Because isReversible is always true, the counter wraps to 0 once
     * it reaches the slot length. The longest slot is 168, so the counter fits in the byte.
     * Example: slot length 120, counter 119 and delta 1 give 0, and an empty slot (length 0) stays
     * at 0. Writing packTile(0, newMeta) leaves the low bits at 0, so the cell keeps its template
     * type.
     */
    public void advanceTileState(int startX, int startY, int lx, int ly, int type, byte delta) {
	// Pixel to cell: x / 12 is the column and y / 12 is a row counted across all segments, 12 rows
	// per segment. Java division truncates toward zero, so a start of -5 maps to column 0 just
	// like 5 does. Columns are not clamped, so startX and lx must keep them within 0..11.
	int tileXLeft = startX / 12;
	int tileYTop = startY / 12;
	int tileXRight = (startX + lx - 1) / 12;
	int tileYBottom = (startY + ly - 1) / 12;
	
	int topSegment = tileYTop / 12;
	int bottomSegment = tileYBottom / 12;
	
	for (int segment = topSegment; segment <= bottomSegment; segment++) {
	    short[][] segmentData = tileData[segmentTypes[segment]];
	    
	    // Rows are local to each segment. The top segment starts at its first covered row and
	    // later segments start at 0; each stops at row 11 or at the last covered row. Example:
	    // startY 140 with ly 10 covers rows 11..12, so it visits row 11 of segment 0 and row 0 of
	    // segment 1.
	    for (int y = (segment == topSegment ? tileYTop - segment * 12 : 0); y < 12 && y <= tileYBottom - segment * 12; y++) {
		for (int x = tileXLeft; x <= tileXRight; x++) {
		    if (compareTypes(segmentData[x][y], tileState[segment][x][y]) == type) {
			byte newMeta;
			byte meta = getTileMeta(segmentData[x][y]);
			byte curMeta = highByte(tileState[segment][x][y]);
			
			if ((curMeta & 0xFF) + delta >= getSlotLength(meta))
			    newMeta = isReversible(meta) ? (byte)0 : curMeta;
			else
			    newMeta = (byte)((curMeta & 0xFF) + delta);
			
			tileState[segment][x][y] = packTile(0, newMeta);
		    }
		}
	    }
	}
    }
    
    /**
     * Overwrites the whole state of each cell that currently has the given effective type, both
     * the low bits that adjust its type and the high byte. Other cells in the rectangle are
     * untouched.
     */
    public void setTileState(int startX, int startY, int lx, int ly, int type, short value) {
	int tileXLeft = startX / 12;
	int tileYTop = startY / 12;
	int tileXRight = (startX + lx - 1) / 12;
	int tileYBottom = (startY + ly - 1) / 12;
	
	int topSegment = tileYTop / 12;
	int bottomSegment = tileYBottom / 12;
	
	for (int segment = topSegment; segment <= bottomSegment; segment++) {
	    short[][] segmentData = tileData[segmentTypes[segment]];
	    
	    for (int y = (segment == topSegment ? tileYTop - segment * 12 : 0); y < 12 && y <= tileYBottom - segment * 12; y++)
		for (int x = tileXLeft; x <= tileXRight; x++)
		    if (compareTypes(segmentData[x][y], tileState[segment][x][y]) == type) {
			tileState[segment][x][y] = value;
		    }
	}
    }
    
    // See if the rectangle subset of the image grid contains at least one tile which matches
    // the argument code in the tile type field.
    public boolean hasTileType(int startX, int startY, int lx, int ly, int type) {
	return countTilesOfType(startX, startY, lx, ly, type) > 0;
    }
    
    /**
     * Widens the rectangle 12 pixels to the left and, if any gates are present, applies the gate
     * rule that canMoveTo also uses.
     */
    public boolean hasBarrierAt(int startX, int startY, int lx, int ly) {
	if (countTilesOfType(startX - 12, startY, lx + 12, ly, 4) > 0) {
	    short[][] tiles = extractTileGrid(startX - 12, startY, lx + 12, ly, 4);
	    int tileX = startX / 12, tileY = startY / 12;
	    
	    // Only rows whose bottom edge falls strictly inside the vertical span are checked, so a
	    // 12-pixel span aligned on a row never matches. A gate in grid column c counts when c is
	    // at least 2 or at most tiles.length - 3. With three columns, gates in columns 0 and 2
	    // count and a gate in column 1 does not.
	    for (int i = 1; i < tiles.length; i++) {
		for (int j = 0; j < tiles[0].length; j++)
		    if ((tileY + j + 1) * 12 > startY && (tileY + j + 1) * 12 < startY + ly) {
			if (getTileType(lowByte(tiles[i][j])) == 4 && i > 1)
			    return true;
			if (getTileType(lowByte(tiles[i - 1][j])) == 4 && i < tiles.length - 1)
			    return true;
		    }
	    }
	    
	    return false;
	} else
	    return false;
    }
    
    /**
     * Counts cells in the pixel rectangle whose compareTypes value equals type. hasTileType,
     * isBlocked, hasBarrierAt, resolveSideCollision and markTilesAndCount are all built on it.
     */
    public int countTilesOfType(int startX, int startY, int lx, int ly, int type) {
	int count = 0;
	
	int tileXLeft = startX / 12;
	int tileYTop = startY / 12;
	int tileXRight = (startX + lx - 1) / 12;
	int tileYBottom = (startY + ly - 1) / 12;
	
	int topSegment = tileYTop / 12;
	int bottomSegment = tileYBottom / 12;
	
	for (int segment = topSegment; segment <= bottomSegment; segment++) {
	    short[][] segmentData = tileData[segmentTypes[segment]];
	    
	    for (int y = (segment == topSegment ? tileYTop - segment * 12 : 0); y < 12 && y <= tileYBottom - segment * 12; y++)
		for (int x = tileXLeft; x <= tileXRight; x++)
		    if (compareTypes(segmentData[x][y], tileState[segment][x][y]) == type) {
			count++;
		    }
	}
	
	return count;
    }
    
    /**
     * Returns a [column][row] grid covering the rectangle, with index 0 at its left column and top
     * row. A matching cell holds packTile(template low byte, state high byte):
     * getTileType(lowByte(...)) reads the template type and highByte reads the gate state. The
     * layer bits are dropped, and cells that don't match stay 0, which reads as type 0.
     */
    public short[][] extractTileGrid(int startX, int startY, int lx, int ly, int type) {
	// Get the tile coordinates of the given rectangle
	int tileXLeft = startX / 12;
	int tileYTop = startY / 12;
	int tileXRight = (startX + lx - 1) / 12;
	int tileYBottom = (startY + ly - 1) / 12;
	
	// Determine the segments this y range touches
	int topSegment = tileYTop / 12;
	int bottomSegment = tileYBottom / 12;
	
	short[][] tiles = new short[tileXRight - tileXLeft + 1][tileYBottom - tileYTop + 1];
	
	for (int segment = topSegment; segment <= bottomSegment; segment++) {
	    short[][] segmentData = tileData[segmentTypes[segment]];
	    
	    for (int y = (segment == topSegment ? tileYTop - segment * 12 : 0); y < 12 && y <= tileYBottom - segment * 12; y++) {
		int ty = segment * 12 + y - tileYTop;
		for (int x = tileXLeft; x <= tileXRight; x++) {
		    int tx = x - tileXLeft;
		    
		    if (compareTypes(segmentData[x][y], tileState[segment][x][y]) == type) {
			tiles[tx][ty] = packTile(segmentData[x][y], highByte(tileState[segment][x][y]));
		    }
		}
	    }
	}
	
	return tiles;
    }
    
    /**
     * Scroll position in board pixels. Example: segment 2 with scrollOffset 30 gives 318.
     */
    public int getAbsolutePosition() {
	return scrollOffset + segment * 12 * 12;
    }
    
    /**
     * Clears the view with a solid colour, then draws the current segment at y = offset and the
     * next one at offset + 144, both shifted 8 pixels left. drawTileLayer skips types 4 and 6,
     * which drawGrid handles.
     */
    public void paint(Graphics g, DirectGraphics dg, int offset, int img) {
	int lsegment = segment;
	
	g.setColor(0x002C76F7);
	g.fillRect(0, 0, viewWidth, viewHeight);
	
	// Draw the current segment and the one after it
	if (lsegment >= 0)
	    try {
		drawTileLayer(dg, -8, offset, tileData[segmentTypes[lsegment]], tileState[lsegment], lsegment == 0 && phase == 0 ? (img + 3) % 4 : img);
	    } catch (ArrayIndexOutOfBoundsException e) {
	    }
	
	// The last segment has no successor to draw.
	if (lsegment + 1 < segmentTypes.length)
	    try {
		drawTileLayer(dg, -8, offset + 144, tileData[segmentTypes[lsegment + 1]], tileState[lsegment + 1], img);
	    } catch (ArrayIndexOutOfBoundsException e) {
	    }
    }
    
    /**
     * Draws type-4 cells from the 12 rows that start at pixel row offset, at screen y = cell y
     * minus offset and without drawGrid's 8-pixel left shift. Example: offset 150 covers rows
     * 12..23, all of them in segment 1.
     */
    public void drawCliffEdges(DirectGraphics dg, int offset, int imgset) {
	int minLX = 0;
	int minLY = offset / 12;
	int maxLX = 12 - 1;
	int maxLY = minLY + 12 - 1;
	
	int topSegment = minLY / 12;
	int bottomSegment = maxLY / 12;
	
	for (int segment = topSegment; segment <= bottomSegment; segment++) {
	    int segmentOffset = segment * 12 * 12 - offset; 
	    short[][] segmentData = tileData[segmentTypes[segment]];
	    
	    for (int y = (segment == topSegment ? minLY - segment * 12 : 0); y < 12 && y <= maxLY - segment * 12; y++) {
		for (int x = minLX; x <= maxLX; x++) {
		    if (compareTypes(segmentData[x][y], tileState[segment][x][y]) == 4) {
			// The gate image is drawn again mirrored, 11 pixels to the right.
			dg.drawPixels(tileImages[imgset][4], true, 0, 12, x * 12, segmentOffset + y * 12, 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			dg.drawPixels(tileImages[imgset][4], true, 0, 12, x * 12 + 12 - 1, segmentOffset + y * 12, 12, 12, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
			// Leaves the column loop, so only the first gate in each row is drawn.
			break;
		    }
		}
	    }
	}
    }
    
    /**
     * A row may start up to 12 pixels above the top. Example: y -20 with ly 12 passes because -8 >
     * -12.
     */
    public boolean isOnScreen(int y, int ly) {
	return y + ly > -12 && y < viewHeight;
    }
    
    /**
     * Draws only cells of one effective type for the current and next segment, scrolled up by
     * scrollOffset. It reads segment + 1 without a bounds check, so a next segment must exist.
     */
    public void drawSegments(DirectGraphics dg, int type, int img) {
	int lsegment = segment;
	int offset = scrollOffset;
	drawGrid(dg, -8, -offset, tileData[segmentTypes[lsegment]], tileState[lsegment], type, img);
	drawGrid(dg, -8, -offset + 144, tileData[segmentTypes[lsegment + 1]], tileState[lsegment + 1], type, img);
    }
    
    /**
     * tiles and states are one segment's template and state grids. Each cell is drawn at startX +
     * x * 12, startY + y * 12 after culling by isOnScreen.
     */
    public void drawGrid(DirectGraphics dg, int startX, int startY, short[][] tiles, short[][] states, int type, int img) {
	for (int x = 0; x < tiles.length; x++) {
	    for (int y = 0; y < tiles[x].length; y++) {
		if (compareTypes(tiles[x][y], states[x][y]) == type)
		    switch (type) {
			// Same doubled, mirrored gate image that drawCliffEdges draws.
			case 4:
			    if (isOnScreen(startY + y * 12, 12)) {
				dg.drawPixels(tileImages[img][4], true, 0, 12, startX + x * 12, startY + y * 12, 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				dg.drawPixels(tileImages[img][4], true, 0, 12, startX + x * 12 + 12 - 1, startY + y * 12, 12, 12, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
			    }
			    break;
			case 6:
			    byte meta = getTileMeta(tiles[x][y]);
			    
			    // A zero-length slot draws the sharp image in place. A moving type-6 cell is
			    // culled and drawn at its wave offset, using the overlay for its state.
			    if (isEmptySlot(meta)) {
				if (isOnScreen(startY + y * 12, 12))
				    dg.drawPixels(tileImages[img][6], true, 0, 12, startX + x * 12, startY + y * 12, 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			    } else {
				byte stateMeta = highByte(states[x][y]);
				
				if (isOnScreen(startY + y * 12 + getSlotOffsetY(meta, stateMeta & 0xFF), 12))
				    dg.drawPixels(overlayImages[getGateState(meta, stateMeta & 0xFF)][img], true, 0, 12, startX + x * 12 + getSlotOffsetX(meta, stateMeta & 0xFF), startY + y * 12 + getSlotOffsetY(meta, stateMeta & 0xFF), 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			    }
			    break;
			default:
			    if (isOnScreen(startY + y * 12, 12)) {
				dg.drawPixels(tileImages[img][type], true, 0, 12, startX + x * 12, startY + y * 12, 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			    }
		    }
	    }
	}
    }
    
    /**
     * Draws the water under every cell and then the solid tiles. The slow layer is shifted down by
     * ticks % 12 pixels and earthOffset flips every 12 ticks, so the frames keep moving. The frame
     * index ((earthOffset + j) & 1) | ((i & 1) << 1) spreads the four frames by row and column
     * parity.
     */
    public void drawTileLayer(DirectGraphics dg, int startX, int startY, short[][] tiles, short[][] states, int img)
	    throws ArrayIndexOutOfBoundsException {
	int animFrame = (int)ticks % 12;
	int earthOffset = (int)(ticks / 12 % 2);
	int fastOffset = -1, fastRelaxOffset = -1, fastClockOffset = -1, fastClockRelaxOffset = -1;
	
	for (int i = 0; i < tiles.length; i++) {
	    for (int j = 0; j < tiles[0].length; j++) {
		int type = compareTypes(tiles[i][j], states[i][j]);
		
		dg.drawPixels(animImages[0][earthOffset + j & 0x1 | (i & 0x1) << 1], true, 0, 12, startX + i * 12, startY + j * 12 + animFrame, 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		
		// Type-1 cells with all 0xe8 bits set get the falling frames, shifted by 0 or 6 as ticks
		// alternates. Their frame (i - j + fastClockOffset) & 3 steps diagonally, and adding
		// tiles[0].length (12) keeps that sum at 1 or more. Type-0 cells with the 0xa8 bits get
		// the fast frames, shifted by 0, 4 or 8 as ticks % 3 cycles. Each pair of offsets is
		// computed at the first such cell of the call, with -1 marking them unset.
		if (type == 1 && (tiles[i][j] & 0xe8) == 0xe8) {
		    if (fastClockRelaxOffset < 0) {
			fastClockOffset = (int)(ticks / 2 % 2) + tiles[0].length;
			fastClockRelaxOffset = (int)ticks % 2 * 6;
		    }
		    
		    dg.drawPixels(animImages[2][(-j + fastClockOffset + i) & 0x3], true, 0, 12, startX + i * 12, startY + j * 12 + fastClockRelaxOffset, 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} else if (type == 0 && (tiles[i][j] & 0xa8) == 0xa8) {
		    if (fastRelaxOffset < 0) {
			fastOffset = (int)(ticks / 3 % 2);
			fastRelaxOffset = (int)ticks % 3 * 4;
		    }
		    
		    dg.drawPixels(animImages[1][fastOffset + j & 0x1 | (i & 0x1) << 1], true, 0, 12, startX + i * 12, startY + j * 12 + fastRelaxOffset, 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		
		// Types 0, 1, 4 and 6 get no solid image here; every other type uses
		// tileImages[img][type].
		if (type != 0 && type != 1 && type != 4 && type != 6)
		    dg.drawPixels(tileImages[img][type], true, 0, 12, startX + i * 12, startY + j * 12, 12, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	    }
	}
    }

    /**
     * Example: scrollOffset 140 plus 10 gives segment + 1 at offset 6, and 3 minus 7 gives segment
     * - 1 at offset 140. A call crosses at most one segment boundary, so each step must stay below
     * 144 in size.
     */
    public void advanceScroll(int dy) {
	ticks++;
	
	scrolling = true;
	
	scrollOffset += dy;
	
	if (scrollOffset >= 144) {
	    segment++;
	    scrollOffset %= 144;
	} else if (scrollOffset < 0) {
	    segment--;
	    scrollOffset = (144 + scrollOffset) % 144;
	}
	
	scrolling = false;
    }
    
    /**
     * Draws nothing. It steps the wave counter of each type-6 cell by 1 within the 144 pixels from
     * the current position and the 144 above them. It then clears the state of type-6 cells in the
     * top 12-pixel row of that upper window.
     */
    public void drawBackdrop() {
	int lsegment = segment;
	
	// Skipped on the last segment, because this window reaches segment + 1 whenever scrollOffset
	// is above 0.
	if (lsegment < segmentTypes.length - 1)
	    advanceTileState(0, getAbsolutePosition(), 144, 144, 6, (byte)1);
	
	short clear = packTile(0, 0);
	// Requiring segment of at least 1 keeps the upper window's start, scrollOffset + (segment - 1)
	// * 144, from going below 0.
	if (lsegment > 0) {
	    advanceTileState(0, getAbsolutePosition() - 144, 144, 144, 6, (byte)1);
	    setTileState(0, getAbsolutePosition() - 144, 144, 12, 6, clear);
	}
    }
    
    /**
     * Copies savedState element by element into a fresh tileState, so later play never alters the
     * saved layout. segment and scrollOffset return to 0, while the layout and level stay.
     */
    public synchronized void reset() {
	int n = savedState.length;

	tileState = new short[n][12][12];
	for (int i = 0; i < n; i++)
	    for (int j = 0; j < 12; j++)
		for (int k = 0; k < 12; k++)
		    tileState[i][j][k] = savedState[i][j][k];
	
	segment = 0;
	scrollOffset = 0;
    }

    /**
     * Unlike reset, builds a new random layout for the current level; scrollOffset is left
     * unchanged.
     */
    public synchronized void restart() {
	segment = 0;
	generateLevel();
    }

    /**
     * Returns the flow direction of the cell under the sprite's centre, packed with dz 0, or a
     * sideways slide when that flow pushes the sprite down into something. Example: a sprite at
     * imgx 23 that is blocked below finds the column edge 24 at i = 1; if that move is free it
     * returns packDirection(1, 0, 1) = 0x8C. An edge 2 pixels away gives amount 1 with dz 0, and 3
     * or more gives amount 2.
     */
    public byte getTurnDirection(int imgx, int imgy, int reactionX, int reactionY, int imglx, int imgly) {
	int centerX = imgx + imglx / 2;
	int centerY = imgy + imgly / 2;
	
	// Look up the tile under the center of the sprite
	int template = segmentTypes[(centerY / 12) / 12];
	short tile = tileData[template][centerX / 12][(centerY / 12) % 12];

	int dz = 0, amt = 2;
	byte turn = packDirection(getTileDx(tile), getTileDy(tile), dz);
	
	// Only when reactionY is non-negative, getTileDy is positive and the sprite is blocked one pixel
	// down does it search the sprite's width for a tile column edge to slide to, trying right
	// before left at each distance.
	if (reactionY >= 0 && getMoveY(turn) > 0 && !canMoveTo(imgx, imgy, 0, 1, imglx, imgly)) {
	    for (int i = 1; i < imglx; i++) {
		if ((imgx + i) % 12 == 0 && canMoveTo(imgx, imgy, i, 1, imglx, imgly)) {
		    if (i < 3) {
			amt = 1;
			if (i < 2)
			    dz = 1;
		    }
		    return packDirection(amt, 0, dz);
		} else
		    if ((imgx - i) % 12 == 0 && canMoveTo(imgx, imgy, -i, 1, imglx, imgly)) {
			if (i < 3) {
			    amt = 1;
			    if (i < 2)
				dz = -1;
			}
			return packDirection(-amt, 0, dz);
		    }

	    }
	}
	    
	return turn;
    }
    
    /**
     * Checks whether an lx-by-ly box moved by (moveX, moveY) would overlap anything that blocks.
     * Types 2 and 3 always block, and type 1 blocks only upward moves. A gate in or just left of a
     * covered cell blocks only through the column and row rule described at hasBarrierAt, applied
     * to the box widened 12 pixels to the left. The method returns at the first block and
     * otherwise keeps scanning.
     */
    public boolean canMoveTo(int origX, int origY, int moveX, int moveY, int lx, int ly) {
	int nx = origX + moveX;
	int ny = origY + moveY;
	boolean collided = false;
	
	int tileXLeft = nx / 12;
	int tileYTop = ny / 12;
	int tileXRight = (nx + lx - 1) / 12;
	int tileYBottom = (ny + ly - 1) / 12;
	
	int topSegment = tileYTop / 12;
	int bottomSegment = tileYBottom / 12;
	
	for (int segment = topSegment; segment <= bottomSegment; segment++) {
	    short[][] segmentData = tileData[segmentTypes[segment]];
	    
	    for (int y = (segment == topSegment ? tileYTop - segment * 12 : 0); y < 12 && y <= tileYBottom - segment * 12; y++) {
		for (int x = tileXLeft; x <= tileXRight; x++) {
		    int result = compareTypes(segmentData[x][y], tileState[segment][x][y]);
		    
		    if (result == 2 || result == 3)
			return false;
		    else if (result == 1 && moveY < 0)
			return false;
		    else if (result == 4 || (x > 0 && compareTypes(segmentData[x - 1][y], tileState[segment][x - 1][y]) == 4)) {
			short[][] tiles = extractTileGrid(nx - 12, ny, lx + 12, ly, 4);
			int tileX = nx / 12, tileY = ny / 12;

			for (int i = 1; i < tiles.length; i++) {
			    for (int j = 0; j < tiles[0].length; j++)
				if ((tileY + j + 1) * 12 > ny && (tileY + j + 1) * 12 < ny + ly) {
				    if (getTileType(lowByte(tiles[i][j])) == 4 && i > 1)
					return false;
				    if (getTileType(lowByte(tiles[i - 1][j])) == 4 && i < tiles.length - 1)
					return false;
				}
			}
		    }
		}
	    }
	}
	
	return true;
    }
    
    /**
     * Counts visible type-5 cells, then sets their state to 5. compareTypes turns that into type
     * 0, so each cell is counted only once and is no longer drawn.
     */
    public int markTilesAndCount(int startX, int startY, int lx, int ly) {
	int count = countTilesOfType(startX, startY, lx, ly, 5);
	setTileState(startX, startY, lx, ly, 5, (short)5);
	return count;
    }
    
    /**
     * Types 2 and 3, the same ones canMoveTo always refuses.
     */
    public boolean isBlocked(int startX, int startY, int lx, int ly) {
	return hasTileType(startX, startY, lx, ly, 2) || hasTileType(startX, startY, lx, ly, 3);
    }
    
    /**
     * Bit 0 of the meta selects 4 or 8. The result indexes Rapids.WAVE_X and WAVE_Y and chooses
     * between the two pairs of gate states.
     */
    public static int getSpriteSize(byte meta) {
	return (meta & 0x1) == 0 ? 4 : 8;
    }
    
    /**
     * isReversible is always true. So for size 4 the state is 1 up to half the slot and 3 after
     * it, and for size 8 it is 0 up to half and 2 after. Example: meta 0x2e is size 4 with a
     * 168-pixel slot, so offset 84 gives 1 and offset 85 gives 3.
     */
    public static int getGateState(byte meta, int offset) {
	
	int state = 3;
	
	if (isReversible(meta) && offset <= getSlotLength(meta) / 2 && getSpriteSize(meta) != 8)
	    state = 1;
	else if (isReversible(meta) && getSpriteSize(meta) == 8)
	    if (offset > getSlotLength(meta) / 2)
		state = 2;
	    else
		state = 0;
	
	return state;
    }
    
    /**
     * Traces a triangle over the slot. With W = Rapids.WAVE_X[size], the distance is W * offset /
     * 8 up to half the slot; after that it is W * length / 8 minus that, so it returns toward 0.
     * It peaks near W * length / 16 and is returned negated. Integer division truncates each term.
     */
    public static int getSlotOffsetX(byte meta, int offset) {
	int valX = 0;
	
	if (isEmptySlot(meta))
	    return 0;
	
	valX = Rapids.WAVE_X[getSpriteSize(meta)] * (offset % getSlotLength(meta)) / 8;
	
	if (isReversible(meta) && offset > getSlotLength(meta) / 2) {
	    valX = Rapids.WAVE_X[getSpriteSize(meta)] * getSlotLength(meta) / 8 - valX;
	}
	
	return -valX;
    }
    
    /**
     * The same triangle, driven by Rapids.WAVE_Y.
     */
    public static int getSlotOffsetY(byte meta, int offset) {
	int valY = 0;
	
	if (isEmptySlot(meta))
	    return 0;
	
	valY = Rapids.WAVE_Y[getSpriteSize(meta)] * (offset % getSlotLength(meta)) / 8;
	
	if (isReversible(meta) && offset > getSlotLength(meta) / 2) {
	    valY = Rapids.WAVE_Y[getSpriteSize(meta)] * getSlotLength(meta) / 8 - valY;
	}

	return -valY;
    }
    
    /**
     * Bits 1-3 of the meta times 24, so 0 to 168 pixels. The layer bits share the meta byte but
     * don't affect this. Example: meta 0x30 from a packTile(0x6, 0x0) | 0x3000 cell gives 0, an
     * empty slot.
     */
    public static int getSlotLength(byte meta) {
	return ((meta >> 1) & 0x7) * 2 * 12;
    }
    
    /**
     * Ignores meta and always answers true. As a result, advanceTileState wraps counters to 0 and
     * the slot offsets run out and back.
     */
    public static boolean isReversible(byte meta) {
	return true;
    }
    
    public static boolean isEmptySlot(byte meta) {
	return getSlotLength(meta) == 0;
    }
    
    /**
     * Bits 12-14, giving 0..7. generateLevel hides a cell while this value is greater than level.
     */
    public static int getTileLayer(short s) {
	return (s >> 12) & 0x7;
    }
}
