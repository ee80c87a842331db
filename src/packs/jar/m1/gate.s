M/m2.pak
6/init2.s
