/*
 * A fixed public array of sixteen Holiday records, each built from a name, three integers and a
 * boolean. Several records have an empty name, and only 제헌절's boolean is false.
 */
package org.fenmevex.moml.core.framework;

public final class HolidayTable {
	public final static Holiday HOLIDAYS[] = {
		new Holiday("신정",            1,  1, 1, true),
		new Holiday("",               12, 30, 2, true),
		new Holiday("설날",            1,  1, 2, true),
		new Holiday("",                1,  2, 2, true),
		new Holiday("3·1절",          3,  1, 1, true),
		new Holiday("석가탄신일",      4,  8, 2, true),
		new Holiday("어린이날",        5,  5, 1, true),
		new Holiday("현충일",          6,  6, 1, true),
		new Holiday("제헌절",          7, 17, 1, false),
		new Holiday("광복절",          8, 15, 1, true),
		new Holiday("",               8, 14, 2, true),
		new Holiday("추석" ,          8, 15, 2, true),
		new Holiday("",               8, 16, 2, true),
		new Holiday("개천절",        10,  3, 1, true),
		new Holiday("한글날",        10,  9, 1, true),
		new Holiday("성탄절",        12, 25, 1, true),
	};
}
