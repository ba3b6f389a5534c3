Page ${name}!
