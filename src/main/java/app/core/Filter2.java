package app.core;

public class Filter2 {
}
