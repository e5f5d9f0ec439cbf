cmd.close: Back
menu.continue: Continue
menu.new_game: New game
menu.options: Options
menu.high_scores: High scores
menu.instructions: Instructions
menu.about: About
menu.exit: Exit
instructions.title: Instructions
instructions.text: Play ice hockey against the computer. Keys 1-9 or the arrows move your player (2 up, 8 down, 4 left, 6 right, 1 3 7 9 diagonally), 5 or fire strikes the puck. After a goal or at the end of a period press 0 to go on. A period lasts 20 seconds and a match has three periods. The soft keys go back to the menu, where Continue resumes the match. In Options choose the speed, the mode (Exhibition, World Cup or Penalty), the referee and the countries.
about.title: About
about.text: Hockey - an ice hockey game for MIDP 2.0 phones. Exhibition matches, a World Cup of 16 teams and penalty shooting.
options.title: Options
high_scores.title: High scores
high_scores.img: /high-scores.png
splash.screen: /splash.png
speedNames: Speed
fast: Fast
normal: Normal
slow: Slow
ultraSlow: Very slow
modName: Mode
exhibition: Exhibition
worldCup: World Cup
penaltyMod: Penalty
refBlind: Referee blind
p0: Never
p30: 30%
p60: 60%
p100: Always
neverFaul: Never foul
automatic: Automatic
trainingOnly: Training only
YourCountry: Your country
OponentCountry: Opponent
YourCountryChoice: CZE
OponentCountryChoice: SVK
g1: Gold
g2: Silver
g3: Bronze
goal1: /goal1.png
goal2: /goal2.png
goal4: /goal4.png
goal5: /goal5.png
goal6: /goal6.png
