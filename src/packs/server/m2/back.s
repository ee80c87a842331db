M/m1.pak
6/init.s
