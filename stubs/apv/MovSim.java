package apv;

/*
 * Stand-in for the movement simulator of an outside library that can't be had here.
 * WaveTargeter only constructs it, so it holds nothing.
 */
public class MovSim {
}
