3/m2.m,/t2.i,0
<hermit,d,6,4
02,2
I
