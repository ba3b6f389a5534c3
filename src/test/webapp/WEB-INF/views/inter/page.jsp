Page ${who}
